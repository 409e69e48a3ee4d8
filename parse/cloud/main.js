// Cloud code of the app's parse-server: a new account starts with the 4コマ lock on
// (is4ComaLock true); only an unlock, written by the app after a purchase, clears it.
Parse.Cloud.beforeSave(Parse.User, (request) => {
  if (!request.original && request.object.get('is4ComaLock') === undefined) {
    request.object.set('is4ComaLock', true);
  }
});
