<%-- The flow's messages of this request. --%>
<c:forEach var="m" items="${flowRequestContext.messageContext.allMessages}">
  <div id="msg" class="errors">${fn:escapeXml(m.text)}</div>
</c:forEach>
