<%-- Enrollment: the seed's QR code for the phone app, and the cover code to type. --%>
<jsp:directive.include file="includes/top.jsp" />
  <form method="post" id="fm1">
    <jsp:directive.include file="includes/flowMessages.jsp" />
    <h2><spring:message code="seed.heading" /></h2>
    <img src="data:image/png;base64,${seed64}" alt="seed QR" />
    <c:set var="captchaMode" value="scaptcha" />
    <jsp:directive.include file="includes/captcha.jsp" />
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <input type="hidden" name="_eventId" value="submit" />
    <input class="btn-submit" type="submit" value="<spring:message code="fp.button.next" />" />
  </form>
<jsp:directive.include file="includes/bottom.jsp" />
