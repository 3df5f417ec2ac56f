<%-- A page for signed-in users only. --%>
<jsp:directive.include file="includes/top.jsp" />
  <div id="msg" class="errors"><h2><spring:message code="signin.first" /></h2>
    <p><a href="login"><spring:message code="pm.success.login" /></a></p></div>
<jsp:directive.include file="includes/bottom.jsp" />
