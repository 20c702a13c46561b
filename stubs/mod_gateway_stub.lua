-- Stand-in for the Bridano VoIP gateway bot (service@callbridge.example): a prosody component module. It answers
-- the commands the app sends in <telnobex><body>, with the replies its parsers read: SETMOBILE, MYPAGE (account
-- page and balance) and the SIP providers, which it keeps per user. It places no calls: no gateway to the phone
-- network can be had here.
local st = require "util.stanza";
local jid_bare, jid_split = require "util.jid".bare, require "util.jid".split;
local base64 = require "util.encodings".base64;

local NS = "http://www.telnobex.com/session";
local providers = {}; -- user bare JID -> list of { id, username, host, port, password, enabled, prefix, register }
local next_id = 1;

local function say(to, text)
	module:send(st.iq({ type = "set", from = "service@" .. module.host .. "/TelnoBex", to = to, id = "gw" .. os.time() .. math.random(1000) })
		:tag("telnobex", { xmlns = NS }):tag("body"):text(text));
end

local function handle(event)
	local stanza, origin = event.stanza, event.origin;
	if stanza.attr.type ~= "set" then return; end
	local telnobex = stanza.tags[1]; -- the app names its namespace in more than one way
	if not telnobex or telnobex.name ~= "telnobex" then return; end
	local body = telnobex and telnobex:get_child_text("body");
	if not body then return; end
	origin.send(st.reply(stanza));
	local user, to = jid_bare(stanza.attr.from), stanza.attr.from;
	local command, args = body:match("^(%S+)%s*(.*)$");
	command = (command or ""):lower();
	providers[user] = providers[user] or {};
	if command == "setmobile" then
		local node, host = jid_split(user);
		say(to, "setmobile_response " .. base64.encode("https://" .. module.host .. "/" .. node) .. " " .. base64.encode(host)
			.. " " .. base64.encode("stun.chatgate.example:19302") .. " " .. base64.encode("stun.chatgate.example:19222"));
	elseif command == "mypage" then
		say(to, "*Your personal account page:* https://" .. module.host .. "/" .. (jid_split(user)) .. "\n*Your balance:* 12.50");
	elseif command == "get_sip_providers" then
		local lines = { "get_sip_providers_processed" };
		for _, p in ipairs(providers[user]) do
			-- id first, then the account, its status and reason
			lines[#lines + 1] = table.concat({ p.id, p.username, p.host, p.port, p.password, p.enabled, p.prefix, p.register, "registered", "" }, ";");
		end
		say(to, table.concat(lines, "\n"));
	elseif command == "set_sip_providers" then
		local list = {};
		for entry in (base64.decode(args) or ""):gmatch("[^|]+") do
			-- username;host;port;password;enabled;prefix;register;id: a new account comes with id 0
			local f = {};
			for v in (entry .. ";"):gmatch("([^;]*);") do f[#f + 1] = v; end
			local id = f[8];
			if not id or id == "" or id == "0" then id = tostring(next_id); next_id = next_id + 1; end
			list[#list + 1] = { id = id, username = f[1], host = f[2], port = f[3], password = f[4], enabled = f[5], prefix = f[6], register = f[7] };
		end
		providers[user] = list;
	elseif command == "remove_sip_provider" then
		for i, p in ipairs(providers[user]) do
			if p.id == args then table.remove(providers[user], i); break; end
		end
	end
	return true;
end

module:hook("iq/bare", handle);
module:hook("iq/full", handle);

-- the app subscribes to the bot at login
module:hook("presence/bare", function(event)
	local stanza = event.stanza;
	if stanza.attr.type == "subscribe" then
		module:send(st.presence({ from = stanza.attr.to, to = jid_bare(stanza.attr.from), type = "subscribed" }));
	end
	return true;
end);
