// Stand-in for the app's three REST backends, served beside parse-server on the same port:
//   /api      the signed-in user's account (header X-Parse-Session-Token): balance, transactions,
//             paying a chat message, crediting a Play receipt (its signature is not checked);
//   /open     web texts (data/texts/*.html) and testimonials, no auth;
//   /currency exchange rates to EUR in the CSV form of a quotes service, from a small table.
const express = require('express');
const path = require('path');
const ledger = require('./ledger');

const { M } = ledger;

function httpError(status, message) {
  return Object.assign(new Error(message), { status });
}

module.exports = function mount(app, seed, textsDir) {
  const api = express.Router();
  api.use(async (req, res, next) => {
    const token = req.get('X-Parse-Session-Token');
    const session = token && await new Parse.Query('_Session').equalTo('sessionToken', token).include('user').first(M);
    if (!session || !session.get('user') || session.get('expiresAt') < new Date()) throw httpError(401, 'invalid session token');
    req.user = session.get('user');
    next();
  });

  api.get('/account', async (req, res) => {
    res.json({ accountOutbox: await ledger.balance(req.user.id) });
  });

  api.get('/transactions', async (req, res) => {
    const all = await ledger.transactions(req.user.id);
    res.json(all.map((t) => ({
      type: t.get('type'), reason: t.get('reason') || '', sender: t.get('sender') || '', receiver: t.get('receiver') || '',
      currencyUnits: t.get('currencyUnits') || 0, objectId: t.id,
      createdAt: t.createdAt.getTime(), updatedAt: t.updatedAt.getTime(),
    })));
  });

  // Charges the message's cost once, if the balance holds it; the app then polls messagePaid.
  api.post('/payForMessage/:messageId', async (req, res) => {
    const message = await new Parse.Query('ChatMessage').get(req.params.messageId, M).catch(() => null);
    if (!message || !message.get('sender') || message.get('sender').id !== req.user.id) throw httpError(404, 'message not found');
    if (!message.get('messagePaid')) {
      const receiver = message.get('receiver');
      const cost = (await Parse.Config.get(M)).get(receiver ? 'costChatDedicated' : 'costChatRandom');
      if (await ledger.balance(req.user.id) < cost) throw httpError(402, 'not enough credits');
      await ledger.addTransaction(req.user.id, 'CHAT_TRANSACTION', cost,
        { sender: req.user.id, receiver: receiver ? receiver.id : '', reason: message.id });
      message.set('messagePaid', true);
      await message.save(null, M);
      if (receiver) await ledger.updateChatAbstract(message);
    }
    res.json({ messagePaid: true, accountOutbox: await ledger.balance(req.user.id) });
  });

  // Credits the coins of the receipt's product once per receipt (orderId, else purchaseToken).
  api.post('/getCreditviaGoogle', express.urlencoded({ extended: false }), async (req, res) => {
    let receipt;
    try {
      receipt = JSON.parse(req.body.signedData);
    } catch (e) {
      throw httpError(400, 'signedData is not a receipt');
    }
    const key = receipt.orderId || receipt.purchaseToken;
    const coins = ((await Parse.Config.get(M)).get('packageCoins') || {})[receipt.productId];
    if (!key || !coins) throw httpError(400, 'unknown receipt or product');
    const known = await new Parse.Query('CreditTransaction').equalTo('receipt', key).first(M);
    if (!known) {
      await ledger.addTransaction(req.user.id, 'BUYING_TRANSACTION', coins, { receiver: req.user.id, reason: receipt.productId, receipt: key });
    }
    res.json({ credited: known ? 0 : coins, accountOutbox: await ledger.balance(req.user.id) });
  });
  app.use('/api', api);

  app.get('/open/texts/:name', (req, res) => {
    if (!/^(faq|license|imprint|privacy|support|terms)_(de|en)$/.test(req.params.name)) throw httpError(404, 'no such text');
    res.type('html').sendFile(path.join(textsDir, `${req.params.name}.html`));
  });
  app.get('/open/testimonials', (req, res) => res.json({ texts: seed.testimonials }));

  // ?s=USDEUR=x -> "USDEUR=X",0.9200
  app.get('/currency/quotes.csv', (req, res) => {
    const pair = String(req.query.s || '').toUpperCase();
    const m = /^([A-Z]{3})EUR=X$/.exec(pair);
    const rate = m && (m[1] === 'EUR' ? 1 : seed.eurRates[m[1]]);
    if (!rate) throw httpError(404, `no rate for ${pair}`);
    res.type('text/csv').send(`"${pair}",${rate.toFixed(4)}\n`);
  });

  app.use((err, req, res, next) => {
    if (!err.status) console.error(err);
    res.status(err.status || 500).json({ error: err.message });
  });
};
