<%-- Enrollment: the result. --%>
<jsp:directive.include file="includes/top.jsp" />
  <jsp:directive.include file="includes/flowMessages.jsp" />
  <div id="msg" class="info"><h2><spring:message code="seed.done" /></h2></div>
<jsp:directive.include file="includes/bottom.jsp" />
