// Stand-in backend of the app, for tests and development on this machine: parse-server on
// PostgreSQL at /parse with the app's cloud functions (cloud/main.js), its REST routes (rest.js) on
// the same port, and the data in data/ seeded at start. Nothing leaves the machine: SMS codes and
// e-mails are written to this process's log, no push is sent and no call is placed.
const path = require('path');
const fs = require('fs');
const express = require('express');
const { ParseServer } = require('parse-server');
const FilesAdapter = require('@parse/fs-files-adapter');
const rest = require('./rest');

const port = parseInt(process.env.PARSE_PORT || '1337', 10);
const serverURL = `http://127.0.0.1:${port}/parse`;
const KEYS = { appId: 'adviqoAppId', clientKey: 'adviqoClientKey', masterKey: 'adviqoMasterKey' };
const data = (file) => JSON.parse(fs.readFileSync(path.join(__dirname, 'data', file), 'utf8'));

const parseServer = new ParseServer({
  ...KEYS,
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:54329/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  serverURL,
  publicServerURL: serverURL,
  appName: 'Adviqo (local)',
  allowClientClassCreation: true,
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false }, // an unknown e-mail is an error, as the app expects
  revokeSessionOnPasswordReset: false, // the SMS check sets the password; the caller keeps its session
  masterKeyIps: ['127.0.0.1', '::1'],
  filesAdapter: new FilesAdapter(), // uploaded files (pictures, attachments) in ./files of the working directory
  emailAdapter: { // e-mails (password reset) go to the log
    sendMail: async (mail) => console.log(`MAIL to ${mail.to}: ${mail.subject}\n${mail.text}`),
  },
});

// REST call to this parse-server with the master key
async function api(method, p, body) {
  const res = await fetch(serverURL + p, {
    method,
    headers: { 'X-Parse-Application-Id': KEYS.appId, 'X-Parse-Master-Key': KEYS.masterKey, 'Content-Type': 'application/json' },
    body: body && JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${p}: HTTP ${res.status} ${JSON.stringify(json)}`);
  return json;
}

// Config, class schemas (every field the app queries exists from the start, so a "!= true" on a field
// not yet written matches), master-key-only classes, and Country rows when there are none.
async function seed() {
  await api('PUT', '/config', { params: data('config.json') });
  const existing = (await api('GET', '/schemas')).results;
  const masterOnly = { find: {}, count: {}, get: {}, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} };
  for (const [className, spec] of Object.entries(data('schema.json'))) {
    const have = existing.find((s) => s.className === className);
    const fields = {};
    for (const [name, type] of Object.entries(spec)) {
      if (name === '_masterOnly' || (have && have.fields[name])) continue;
      fields[name] = type[0] === '*' ? { type: 'Pointer', targetClass: type.slice(1) } : { type };
    }
    if (!have) {
      await api('POST', `/schemas/${className}`, { className, fields, classLevelPermissions: spec._masterOnly ? masterOnly : undefined });
    } else if (Object.keys(fields).length) {
      await api('PUT', `/schemas/${className}`, { className, fields });
    }
  }
  const { count } = await api('GET', '/classes/Country?limit=0&count=1');
  if (!count) {
    for (const country of data('seed.json').countries) await api('POST', '/classes/Country', country);
  }
}

async function main() {
  await parseServer.start();
  const app = express();
  app.use('/parse', parseServer.app);
  rest(app, data('seed.json'), path.join(__dirname, 'data', 'texts'));
  app.listen(port, '127.0.0.1', () => {
    seed().then(() => console.log(`parse-server running on ${serverURL}`))
      .catch((e) => { console.error('seeding failed:', e); process.exit(1); });
  });
  process.on('SIGTERM', () => process.exit(0));
  process.on('SIGINT', () => process.exit(0));
}

main().catch((e) => { console.error(e); process.exit(1); });
