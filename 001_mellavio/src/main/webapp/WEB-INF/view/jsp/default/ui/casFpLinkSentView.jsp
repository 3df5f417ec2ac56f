<%-- Forgotten password: a link was mailed (and a token sent by SMS). --%>
<jsp:directive.include file="includes/top.jsp" />
  <div id="msg" class="info"><h2><spring:message code="fp.link.sent" /></h2></div>
<jsp:directive.include file="includes/bottom.jsp" />
