// Shared by the caller-ID pages (ICSActivity, bridge "ics"): the functions the activity calls
// into a page, and small helpers.
function $(id) { return document.getElementById(id); }
function esc(s) { return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; }); }
function param(name) { var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search); return m ? decodeURIComponent(m[1]) : ''; }
function say(text) { $('msg').textContent = text; }
function replacePage(url) { location.replace(url); }
function numberLink(r) {
  return '<a href="identified-number.html?mdn=' + encodeURIComponent(r.phone_number) + '">'
    + esc(r.formatted_phone_number || r.phone_number) + '</a> ' + esc(r.name || r.branded_caller_name || r.spam_category || '')
    + ' ' + (r.time_received ? esc(ics.formatLocalTime(Number(r.time_received), '')) : '');
}
function list(id, json) {
  var items = JSON.parse(json), html = '';
  for (var i = 0; i < items.length; i++) html += '<li>' + numberLink(items[i]) + '</li>';
  $(id).innerHTML = html || '<li>None</li>';
}
// After the call-screening role request or the default-apps settings: 'true' when the role is held.
function callScreenerFlow(held) { say(held === 'true' ? 'Calls are screened by this app.' : 'Calls are not screened: blocking needs the call-screening role.'); }
// Permission rationale dialogs: OK asks again, Cancel goes on with the next step of the launch chain.
function showPhoneRationaleDialog(from) {
  if (confirm('Caller ID needs the phone permission to see who is calling.')) ics.needPhonePermission(from);
  else if (from === 'launch') ics.needNotificationsPermission('launch');
}
function showNotificationsRationaleDialog(from) {
  if (confirm('Caller ID needs notifications to tell you about calls it identified or blocked.')) ics.needNotificationsPermission(from);
  else if (from === 'launch') ics.needCallLogPermission('launch');
}
function showCallLogRationaleDialog(from) {
  if (confirm('Caller ID needs the call log to show your recent callers.')) ics.needCallLogPermission(from);
}
function showContactsRationaleDialog(from) {
  if (confirm('Caller ID needs your contacts to add callers to them.')) ics.needContactsPermission(from);
}
function showContactsRationaleSetting(from) {
  if (confirm('Allow contacts in the app settings?')) ics.showApplicationDetailsPage();
}
function showSnackbarText() { var s = ics.showSnackbar(); if (s) say(s); }
// Every page: the toolbar title of the app and a page-view event for the host.
window.addEventListener('load', function () {
  document.title = JSON.parse(ics.getToolbarCustomization()).ics_toolbar_title + ' - ' + document.title;
  ics.reportCustomEvent('page_view', location.pathname.replace(/.*\//, ''));
});
