<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Wrong-question book</title></head>
<body>
<h1>Wrong-question book</h1>
<ol>
  <li>3/4 + 1/8 = ? (you answered 4/12; the answer is 7/8)</li>
  <li>How many legs has a spider? (you answered 6; the answer is 8)</li>
</ol>
<button onclick="android.callAndroid(JSON.stringify({what: 1002}))">Close</button>
</body></html>
