<%-- Forgotten password, step 1: the login id and a captcha. --%>
<jsp:directive.include file="includes/top.jsp" />
  <form method="post" id="fm1">
    <jsp:directive.include file="includes/flowMessages.jsp" />
    <h2><spring:message code="fp.heading" /></h2>
    <section class="row"><label for="username"><spring:message code="screen.welcome.label.netid" /></label>
      <input type="text" id="username" name="username" autocomplete="off" /></section>
    <jsp:directive.include file="includes/captcha.jsp" />
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <input type="hidden" name="_eventId" value="submit" />
    <input class="btn-submit" type="submit" value="<spring:message code="fp.button.next" />" />
  </form>
<jsp:directive.include file="includes/bottom.jsp" />
