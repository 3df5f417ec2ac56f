<%-- The target password was handed to the hub. --%>
<jsp:directive.include file="includes/top.jsp" />
  <div id="msg" class="success"><h2><spring:message code="tp.done" arguments="${deliveryMode}" /></h2></div>
<jsp:directive.include file="includes/bottom.jsp" />
