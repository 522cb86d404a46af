// Stand-in cloud code of the local backend: the cloud functions the app calls. SMS codes are kept in
// the class SMSCode (master key only) and written to the server log instead of being sent.
const crypto = require('crypto');
const ledger = require('../ledger');

const { M } = ledger;
const KEEP_PASSWORD = 'doNotChangeThePassword_damn_magic_string';
const userRequired = { requireUser: true };

function findUser(username) {
  return new Parse.Query(Parse.User).equalTo('username', String(username || '')).first(M);
}

Parse.Cloud.define('usernameAlreadyTaken', async ({ params }) => ((await findUser(params.username)) ? 'true' : 'false'));

// A user holding this number as username without ever having verified it loses the name.
Parse.Cloud.define('clearLoginData', async ({ params }) => {
  const user = await findUser(params.username);
  if (!user || user.get('phoneNumber') === user.getUsername()) return false;
  user.setUsername(crypto.randomBytes(25).toString('hex'));
  await user.save(null, M);
  return true;
});

// A new 6-digit code for the caller's notVerifiedPhoneNumber.
Parse.Cloud.define('requestVerifySMS', async ({ user }) => {
  await user.fetch(M);
  const phone = user.get('notVerifiedPhoneNumber');
  if (!phone) throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'no phone number to verify');
  const code = String(crypto.randomInt(1000000)).padStart(6, '0');
  const row = (await new Parse.Query('SMSCode').equalTo('user', user).first(M)) || new Parse.Object('SMSCode');
  await row.save({ user, phoneNumber: phone, code }, M);
  console.log(`SMS to ${phone}: your code is ${code}`);
  return true;
}, userRequired);

// The right code makes the number the caller's login; a first real account gets the welcome gift.
Parse.Cloud.define('verifySMSCode', async ({ user, params }) => {
  const row = await new Parse.Query('SMSCode').equalTo('user', user).first(M);
  if (!row || row.get('code') !== String(params.code || '').trim()) {
    throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'wrong code');
  }
  const phone = row.get('phoneNumber');
  await user.fetch(M);
  user.set({ username: phone, phoneNumber: phone, phoneVerified: true, tempAccount: false });
  if (params.password && params.password !== KEEP_PASSWORD) user.setPassword(String(params.password));
  await user.save(null, M);
  await row.destroy(M);
  const config = await Parse.Config.get(M);
  const gift = config.get('noGiftMode') ? 0 : config.get('welcomeGift');
  if (gift > 0 && !(await ledger.hasTransaction(user.id, 'REGISTER_TRANSACTION'))) {
    await ledger.addTransaction(user.id, 'REGISTER_TRANSACTION', gift, { receiver: user.id });
  }
  return true;
}, userRequired);

// Hides a message for its sender or its receiver, whichever the caller is.
Parse.Cloud.define('setDeleteState', async ({ user, params }) => {
  const bySender = params.deletedBySender === true || params.deletedBySender === 'true';
  const message = await new Parse.Query('ChatMessage').get(String(params.messageID), M);
  const party = message.get(bySender ? 'sender' : 'receiver');
  if (!party || party.id !== user.id) throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'not your message');
  message.set(bySender ? 'deletedBySender' : 'deletedByReceiver', true);
  await message.save(null, M);
  return true;
}, userRequired);

// Messages the other side writes with the master key (readers, tests) also update the chat abstract;
// the app's own messages do so when paid (rest.js).
Parse.Cloud.afterSave('ChatMessage', async ({ object, original, master }) => {
  if (master && !original && object.get('receiver')) await ledger.updateChatAbstract(object);
});

// A reader taking a random request becomes the receiver of its messages, so the question shows in
// the pair's chat and chat history.
Parse.Cloud.afterSave('RandomChatRequest', async ({ object }) => {
  if (!object.get('reader')) return;
  const ids = (object.get('messages') || []).map((m) => m.id);
  const messages = await new Parse.Query('ChatMessage').containedIn('objectId', ids).doesNotExist('receiver')
    .ascending('createdAt').find(M);
  if (!messages.length) return;
  const reader = await object.get('reader').fetch(M);
  messages.forEach((m) => m.set('receiver', reader.get('user')));
  await Parse.Object.saveAll(messages, M);
  await ledger.updateChatAbstract(messages[messages.length - 1]);
});
