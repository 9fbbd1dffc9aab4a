// The page side of XlsxExportChannel. The app calls this function with a token and goes on when it
// returns true; it then posts that token to the page with one message port. A WebView can't save a
// blob: or data: download, so a click on such a link with a download attribute is sent through the
// port instead, one file at a time: hello (answered by ready), begin, the chunks as each ack asks,
// then end, which the app answers with its result. Every message is a JSON string.
(function (token) {
  const CHUNK_BYTES = 49152;
  let state = window.__bratatorXlsxExport;
  if (!state) {
    state = window.__bratatorXlsxExport = { port: null, ready: false, transfer: null, busy: false, lastId: 0 };
    document.addEventListener('click', (event) => {
      const link = event.target && event.target.closest ? event.target.closest('a[download]') : null;
      if (!link || !/^(blob|data):/i.test(link.href)) return;
      event.preventDefault();
      if (state.port && state.ready && !state.busy) sendFile(link);
    }, true);
  }

  const post = (message) => state.port.postMessage(JSON.stringify(message));

  function sendFile(link) {
    state.busy = true;
    fetch(link.href)
      .then((response) => response.arrayBuffer())
      .then((buffer) => {
        if (!state.port) throw new Error('closed');
        state.transfer = { id: ++state.lastId, bytes: new Uint8Array(buffer) };
        const name = (link.download || 'export.xlsx').slice(0, 180);
        post({ type: 'begin', id: state.transfer.id, size: state.transfer.bytes.length, name });
      })
      .catch(() => { state.busy = false; });
  }

  function base64(bytes) {
    let text = '';
    for (let i = 0; i < bytes.length; i += 8192) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    return btoa(text);
  }

  function receive(message) {
    const transfer = state.transfer;
    if (message.type === 'ready') {
      state.ready = true;
    } else if (message.type === 'closed') {
      Object.assign(state, { port: null, ready: false, transfer: null, busy: false });
    } else if (transfer && message.id === transfer.id && message.type === 'ack') {
      const offset = message.offset;
      if (offset === transfer.bytes.length) {
        post({ type: 'end', id: transfer.id });
      } else {
        const data = base64(transfer.bytes.subarray(offset, offset + CHUNK_BYTES));
        post({ type: 'chunk', id: transfer.id, offset, data });
      }
    } else if (transfer && message.id === transfer.id && message.type === 'result') {
      state.transfer = null;
      state.busy = false;
    }
  }

  window.addEventListener('message', function connect(event) {
    if (event.data !== token || !event.ports || event.ports.length !== 1) return;
    window.removeEventListener('message', connect);
    const port = event.ports[0];
    if (state.port) state.port.close();
    Object.assign(state, { port, ready: false, transfer: null, busy: false });
    port.onmessage = (reply) => {
      if (state.port === port) receive(JSON.parse(reply.data));
    };
    post({ type: 'hello', token });
  });
  return true;
})
