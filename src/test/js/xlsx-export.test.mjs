// The page side of the XLSX export, src/main/assets/xlsx-export.js, against a stand-in for the app.
import assert from 'node:assert/strict';
import { readFileSync } from 'node:fs';
import { test } from 'node:test';

const source = readFileSync(new URL('../../main/assets/xlsx-export.js', import.meta.url), 'utf8');

test('a download click sends hello, begin, the chunks and end in order', async () => {
  const handlers = {};
  const window = { addEventListener: (type, handler) => { handlers[type] = handler; }, removeEventListener() {} };
  const document = { addEventListener: (type, handler) => { handlers[type] = handler; } };
  const install = new Function('window', 'document', `return (${source}\n)`)(window, document);
  assert.equal(install('the-token'), true);

  const file = Buffer.concat([Buffer.from([0x50, 0x4b, 0x03, 0x04]), Buffer.alloc(100000, 7)]);
  const link = { href: `data:application/octet-stream;base64,${file.toString('base64')}`, download: 'Q1.xlsx' };
  const { port1, port2 } = new MessageChannel();
  const seen = [];
  const received = [];
  const ended = new Promise((resolve) => {
    port2.onmessage = ({ data }) => {
      const message = JSON.parse(data);
      seen.push(message);
      const answer = (reply) => port2.postMessage(JSON.stringify(reply));
      if (message.type === 'hello') {
        answer({ type: 'ready' });
        setTimeout(() => handlers.click({ target: { closest: () => link }, preventDefault() {} }), 50);
      } else if (message.type === 'begin') {
        answer({ type: 'ack', id: message.id, offset: 0 });
      } else if (message.type === 'chunk') {
        received.push(Buffer.from(message.data, 'base64'));
        answer({ type: 'ack', id: message.id, offset: message.offset + received.at(-1).length });
      } else if (message.type === 'end') {
        resolve();
      }
    };
  });
  handlers.message({ data: 'the-token', ports: [port1] });
  await ended;
  port1.close();

  assert.deepEqual(seen.map((message) => message.type), ['hello', 'begin', 'chunk', 'chunk', 'chunk', 'end']);
  assert.equal(seen[0].token, 'the-token');
  assert.deepEqual(seen[1], { type: 'begin', id: 1, size: file.length, name: 'Q1.xlsx' });
  assert.deepEqual(seen.slice(2, 5).map((chunk) => chunk.offset), [0, 49152, 98304]);
  assert.deepEqual(Buffer.concat(received), file);
});
