<%-- Forgotten password, step 2: the security questions and the channel of the token. --%>
<jsp:directive.include file="includes/top.jsp" />
  <form method="post" id="fm1">
    <jsp:directive.include file="includes/flowMessages.jsp" />
    <h2><spring:message code="fp.questions.heading" /></h2>
    <c:forEach var="q" items="${securityChallenge.questions}" varStatus="s">
      <section class="row"><label for="response${s.index}"><spring:message code="${q.questionText}" text="${q.questionText}" /></label>
        <input type="text" id="response${s.index}" name="response${s.index}" autocomplete="off" /></section>
    </c:forEach>
    <section class="row"><spring:message code="fp.label.mode" />
      <c:forEach var="m" items="${tokenModeMap}">
        <label><input type="radio" name="tokenMode" value="${m}" ${m == defaultMode ? 'checked' : ''} /> <spring:message code="fp.mode.${m}" text="${m}" /></label>
      </c:forEach>
      <c:forEach var="m" items="${fn:split('link,rsa,emailrsa,repo,token', ',')}">
        <label><input type="radio" name="tokenMode" value="${m}" /> <spring:message code="fp.mode.${m}" text="${m}" /></label>
      </c:forEach>
    </section>
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <button class="btn-submit" type="submit" name="_eventId" value="submit"><spring:message code="fp.button.next" /></button>
    <button class="btn-reset" type="submit" name="_eventId" value="allModes"><spring:message code="fp.button.allModes" /></button>
  </form>
<jsp:directive.include file="includes/bottom.jsp" />
