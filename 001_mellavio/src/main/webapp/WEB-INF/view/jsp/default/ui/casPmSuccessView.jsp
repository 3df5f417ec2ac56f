<%-- Change password: done. --%>
<jsp:directive.include file="includes/top.jsp" />
  <div id="msg" class="success">
    <h2><spring:message code="pm.success.heading" /></h2>
    <p><a href="login"><spring:message code="pm.success.login" /></a></p>
  </div>
<jsp:directive.include file="includes/bottom.jsp" />
