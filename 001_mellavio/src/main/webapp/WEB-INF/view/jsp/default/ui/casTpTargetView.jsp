<%-- The password of a target application. --%>
<jsp:directive.include file="includes/top.jsp" />
  <form method="post" id="fm1">
    <jsp:directive.include file="includes/flowMessages.jsp" />
    <c:if test="${not empty errorDetail}"><div class="errors">${fn:escapeXml(errorDetail)}</div></c:if>
    <h2><spring:message code="tp.heading" /></h2>
    <section class="row"><label for="target"><spring:message code="tp.label.target" /></label>
      <select id="target" name="target"><c:forEach var="t" items="${targets}"><option>${t.target}</option></c:forEach></select></section>
    <section class="row"><label for="password"><spring:message code="pm.label.newPassword" /></label>
      <input type="password" id="password" name="password" autocomplete="off" /></section>
    <input type="hidden" name="execution" value="${flowExecutionKey}" />
    <input type="hidden" name="_eventId" value="submit" />
    <input class="btn-submit" type="submit" value="<spring:message code="pm.button.change" />" />
  </form>
<jsp:directive.include file="includes/bottom.jsp" />
