<%-- A captcha image (the captcha servlet keeps its answer in the session) and the answer field. --%>
<section class="row">
  <img src="<c:url value="/captcha"><c:param name="mode" value="${empty captchaMode ? 'captcha' : captchaMode}" /></c:url>" alt="captcha" /><br/>
  <label for="recaptcha_response"><spring:message code="pm.label.captcha" /></label>
  <input type="text" id="recaptcha_response" name="recaptcha_response" autocomplete="off" />
</section>
