<%-- Step-up: the token sent by the user's channel (or shown as a QR code). --%>
<jsp:directive.include file="includes/top.jsp" />
  <form method="post" id="fm1">
    <jsp:directive.include file="includes/flowMessages.jsp" />
    <h2><spring:message code="tp.challenge.heading" /></h2>
    <p><spring:message code="fp.mode.${otpMode}" text="${otpMode}" /></p>
    <c:if test="${not empty otpRsaEncryptedQr}"><img src="data:image/png;base64,${otpRsaEncryptedQr}" alt="QR" /></c:if>
    <section class="row"><label for="token"><spring:message code="fp.token.heading" /></label>
      <input type="text" id="token" name="token" autocomplete="off" /></section>
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <input type="hidden" name="_eventId" value="submit" />
    <input class="btn-submit" type="submit" value="<spring:message code="fp.button.next" />" />
  </form>
<jsp:directive.include file="includes/bottom.jsp" />
