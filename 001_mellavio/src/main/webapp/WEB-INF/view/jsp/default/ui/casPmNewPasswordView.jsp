<%-- Change password, step 2: the new password. --%>
<jsp:directive.include file="includes/top.jsp" />
  <form:form method="post" id="fm1" commandName="chgpwdBean" htmlEscape="true">
    <form:errors path="*" id="msg" cssClass="errors" element="div" htmlEscape="false" />
    <h2><spring:message code="pm.new.heading" /></h2>
    <section class="row"><label for="newPassword"><spring:message code="pm.label.newPassword" /></label>
      <form:password id="newPassword" path="newPassword" autocomplete="off" htmlEscape="true" /></section>
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <input type="hidden" name="_eventId" value="submit" />
    <input class="btn-submit" type="submit" value="<spring:message code="pm.button.change" />" />
  </form:form>
<jsp:directive.include file="includes/bottom.jsp" />
