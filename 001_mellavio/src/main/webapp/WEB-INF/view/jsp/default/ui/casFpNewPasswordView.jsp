<%-- Forgotten password, step 4: the new password. --%>
<jsp:directive.include file="includes/top.jsp" />
  <form method="post" id="fm1">
    <jsp:directive.include file="includes/flowMessages.jsp" />
    <h2><spring:message code="pm.new.heading" /></h2>
    <section class="row"><label for="newPassword"><spring:message code="pm.label.newPassword" /></label>
      <input type="password" id="newPassword" name="newPassword" autocomplete="off" /></section>
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <input type="hidden" name="_eventId" value="submit" />
    <input class="btn-submit" type="submit" value="<spring:message code="pm.button.change" />" />
  </form>
<jsp:directive.include file="includes/bottom.jsp" />
