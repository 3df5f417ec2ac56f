<%-- Change password, optional first step: the network id and its directory password. --%>
<jsp:directive.include file="includes/top.jsp" />
  <form:form method="post" id="fm1" commandName="netIdBean" htmlEscape="true">
    <form:errors path="*" id="msg" cssClass="errors" element="div" htmlEscape="false" />
    <section class="row"><label for="netId"><spring:message code="screen.welcome.label.netid" /></label>
      <form:input id="netId" path="netId" autocomplete="off" htmlEscape="true" /></section>
    <section class="row"><label for="email"><spring:message code="screen.welcome.label.password" /></label>
      <form:password id="email" path="email" autocomplete="off" htmlEscape="true" /></section>
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <input type="hidden" name="_eventId" value="submit" />
    <input class="btn-submit" type="submit" value="<spring:message code="screen.welcome.button.login" />" />
  </form:form>
<jsp:directive.include file="includes/bottom.jsp" />
