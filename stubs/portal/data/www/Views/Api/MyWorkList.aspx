<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Homework</title></head>
<body>
<h1>Homework</h1>
<ul>
  <li>Maths: exercises 12.1 to 12.4, due Monday</li>
  <li>English: read chapter 3, due Wednesday</li>
</ul>
<button onclick="android.callAndroid(JSON.stringify({what: 1002}))">Close</button>
</body></html>
