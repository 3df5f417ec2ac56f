<%-- The password policy's warning after a good login: the password expires soon, or is weak. --%>
<jsp:directive.include file="includes/top.jsp" />
  <div id="msg" class="info">
    <h2><spring:message code="screen.pwdwarning.heading" /></h2>
    <c:if test="${not empty expireHours}">
      <p><spring:message code="screen.pwdwarning.expire" arguments="${expireHours}" /></p>
    </c:if>
    <c:if test="${empty expireHours}">
      <p><spring:message code="screen.pwdwarning.weak" /></p>
    </c:if>
    <form method="post">
      <input type="hidden" name="execution" value="${flowExecutionKey}" />
      <input type="hidden" name="_eventId" value="proceed" />
      <input class="btn-submit" type="submit" value="<spring:message code="screen.pwdwarning.proceed" />" />
    </form>
  </div>
<jsp:directive.include file="includes/bottom.jsp" />
