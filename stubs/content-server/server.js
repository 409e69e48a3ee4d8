// STAND-IN for the app's content server (http://content.example/), which can't be reached here.
// The app reaches it through the JVM's http.proxyHost/http.proxyPort, so requests arrive with
// absolute URLs. /system/v6/{coma4,chara,wall,book}/?lastDatetime=yyyy/MM/dd HH:mm:ss answers
// {"result":[...]} with the items of data/<type>.json modified after lastDatetime (local time,
// as the app formats it); any other path serves the file of that path under files/.
const http = require('http');
const fs = require('fs');
const path = require('path');

const dataDir = path.join(__dirname, 'data');
const filesDir = path.join(__dirname, 'files');
const port = Number(process.env.CONTENT_PORT || 8089);

function parseLastDatetime(text) {
  const m = /^(\d{4})\/(\d\d)\/(\d\d) (\d\d):(\d\d):(\d\d)$/.exec(text || '');
  return m ? new Date(+m[1], m[2] - 1, +m[3], +m[4], +m[5], +m[6]) : null;
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://content.example');
  const list = /^\/system\/v6\/(coma4|chara|wall|book)\/$/.exec(url.pathname);
  if (list) {
    const last = parseLastDatetime(url.searchParams.get('lastDatetime'));
    if (!last) {
      res.writeHead(400);
      return res.end('lastDatetime must be yyyy/MM/dd HH:mm:ss');
    }
    const items = JSON.parse(fs.readFileSync(path.join(dataDir, list[1] + '.json'), 'utf8'));
    const result = items.filter((item) => new Date(item.timeModified) > last);
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    return res.end(JSON.stringify({ result }));
  }
  const file = path.join(filesDir, path.normalize(decodeURIComponent(url.pathname)));
  if (!file.startsWith(filesDir + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
    res.writeHead(404);
    return res.end('not found');
  }
  res.writeHead(200, { 'Content-Length': fs.statSync(file).size });
  fs.createReadStream(file).pipe(res);
}).listen(port, '127.0.0.1', () => console.log('content stand-in on 127.0.0.1:' + port));
