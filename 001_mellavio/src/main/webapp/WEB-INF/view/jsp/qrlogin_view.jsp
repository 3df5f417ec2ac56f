<%-- QR login: asks the server for a QR code over STOMP (plain WebSocket /qrccd), shows it, and
     follows the "grantedlogin" answer once the phone approved. --%>
<%@ page contentType="text/html;charset=UTF-8" %><!DOCTYPE html>
<html><head><title>QR login</title></head>
<body>
<h2>Scan with the phone app</h2>
<img id="qr" alt="waiting for the QR code" />
<p id="status">connecting...</p>
<script>
  var ws = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '${pageContext.request.contextPath}/qrccd');
  function frame(cmd, headers, body) {
    var f = cmd + '\n';
    for (var h in headers) { f += h + ':' + headers[h] + '\n'; }
    ws.send(f + '\n' + (body || '') + '\u0000');
  }
  ws.onopen = function () {
    frame('CONNECT', {'accept-version': '1.2', host: location.hostname});
    frame('SUBSCRIBE', {id: 'sub-0', destination: '/user/queue/web/reply'});
    frame('SEND', {destination: '/app/showqr', 'content-type': 'application/json'},
          JSON.stringify({service: new URLSearchParams(location.search).get('service'), fingerprint: navigator.userAgent}));
  };
  ws.onmessage = function (e) {
    var text = e.data, i = text.indexOf('\n\n');
    if (text.indexOf('MESSAGE') !== 0 || i < 0) return;
    var resp = JSON.parse(text.substring(i + 2).replace(/\u0000$/, ''));
    if (resp.name === 'qrshow') {
      document.getElementById('qr').src = 'data:image/png;base64,' + resp.map.key;
      document.getElementById('status').textContent = 'waiting for the phone...';
    } else if (resp.name === 'grantedlogin') {
      document.getElementById('status').textContent = 'approved';
      location.href = resp.map.url;
    }
  };
  ws.onclose = function () { document.getElementById('status').textContent = 'disconnected'; };
</script>
</body></html>
