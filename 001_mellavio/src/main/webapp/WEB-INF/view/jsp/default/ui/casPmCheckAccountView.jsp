<%-- Change password, step 1: the account and its current password, with a captcha. --%>
<jsp:directive.include file="includes/top.jsp" />
  <form:form method="post" id="fm1" commandName="chgpwdBean" htmlEscape="true">
    <form:errors path="*" id="msg" cssClass="errors" element="div" htmlEscape="false" />
    <h2><spring:message code="pm.check.heading" /></h2>
    <section class="row"><label for="username"><spring:message code="screen.welcome.label.netid" /></label>
      <form:input id="username" path="username" autocomplete="off" htmlEscape="true" /></section>
    <section class="row"><label for="oldPassword"><spring:message code="pm.label.oldPassword" /></label>
      <form:password id="oldPassword" path="oldPassword" autocomplete="off" htmlEscape="true" /></section>
    <jsp:directive.include file="includes/captcha.jsp" />
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <input type="hidden" name="_eventId" value="submit" />
    <input class="btn-submit" type="submit" value="<spring:message code="screen.welcome.button.login" />" />
  </form:form>
<jsp:directive.include file="includes/bottom.jsp" />
