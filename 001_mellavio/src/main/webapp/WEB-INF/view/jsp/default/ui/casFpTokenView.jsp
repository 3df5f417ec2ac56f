<%-- Forgotten password, step 3: the token (from mail, SMS, QR code or the phone's OTP). --%>
<jsp:directive.include file="includes/top.jsp" />
  <form method="post" id="fm1">
    <jsp:directive.include file="includes/flowMessages.jsp" />
    <h2><spring:message code="fp.token.heading" /></h2>
    <c:if test="${selectedMode == 'rsa'}"><img src="<c:url value="/captcha?mode=qr" />" alt="QR" /></c:if>
    <c:if test="${not empty otpRsaEncryptedQr}"><img src="data:image/png;base64,${otpRsaEncryptedQr}" alt="QR" /></c:if>
    <c:forEach var="q" items="${tokenChallenge.questions}" varStatus="s">
      <section class="row"><label for="response${s.index}"><spring:message code="${q.questionText}" text="${q.questionText}" /></label>
        <input type="text" id="response${s.index}" name="response${s.index}" autocomplete="off" /></section>
    </c:forEach>
    <section class="row"><label><input type="checkbox" name="remember" /> <spring:message code="fp.label.remember" /></label></section>
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <input type="hidden" name="_eventId" value="submit" />
    <input class="btn-submit" type="submit" value="<spring:message code="fp.button.next" />" />
  </form>
<jsp:directive.include file="includes/bottom.jsp" />
