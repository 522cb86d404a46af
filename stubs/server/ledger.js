// Stand-in backend, shared logic: the credit ledger and the chat abstracts. A user's balance is the
// sum of his CreditTransaction rows (a class only the master key can read); currencyUnits is stored
// positive, the sign comes from the type.
const M = { useMasterKey: true };
const SIGN = {
  REGISTER_TRANSACTION: 1, BUYING_TRANSACTION: 1, GIFT_TRANSACTION: 1,
  CHAT_TRANSACTION: -1, CALL_TRANSACTION: -1, REMOVED_TRANSACTION: -1,
};

function transactions(userId) {
  return new Parse.Query('CreditTransaction').equalTo('userId', userId).descending('createdAt').limit(10000).find(M);
}

async function balance(userId) {
  const all = await transactions(userId);
  return all.reduce((sum, t) => sum + (SIGN[t.get('type')] || 0) * Math.abs(t.get('currencyUnits') || 0), 0);
}

async function hasTransaction(userId, type) {
  return !!(await new Parse.Query('CreditTransaction').equalTo('userId', userId).equalTo('type', type).first(M));
}

function addTransaction(userId, type, units, fields) {
  const t = new Parse.Object('CreditTransaction');
  t.set({ userId, type, currencyUnits: Math.abs(units), reason: '', sender: '', receiver: '', ...fields });
  return t.save(null, M);
}

// One ChatAbstract per pair of users (either direction), pointing at the pair's newest message.
async function updateChatAbstract(message) {
  const sender = message.get('sender');
  const receiver = message.get('receiver');
  const query = Parse.Query.or(
    new Parse.Query('ChatAbstract').equalTo('sender', sender).equalTo('receiver', receiver),
    new Parse.Query('ChatAbstract').equalTo('sender', receiver).equalTo('receiver', sender));
  const abstract = (await query.first(M)) || new Parse.Object('ChatAbstract');
  const acl = new Parse.ACL();
  acl.setReadAccess(sender.id, true);
  acl.setReadAccess(receiver.id, true);
  abstract.setACL(acl);
  abstract.set({ lastMessage: message, sender, receiver, searchDate: new Date() });
  await abstract.save(null, M);
}

module.exports = { M, transactions, balance, hasTransaction, addTransaction, updateChatAbstract };
