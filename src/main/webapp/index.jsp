<html>
<body>
<p>Hello from the web app.</p>
</body>
</html>
