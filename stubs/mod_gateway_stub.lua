-- Stand-in for the Bridano VoIP gateway bot (service@callbridge.example): a prosody component module. It answers
-- the commands the app sends in <telnobex><body>, with the replies its parsers read: SETMOBILE, MYPAGE (account
-- page and balance) and the SIP providers, which it keeps per user. A call to a number (NUMBER@callbridge.example/TelnoBex)
-- is picked up as a phone would: the session is accepted, one UDP candidate on 127.0.0.1 answers the STUN binding
-- requests and sends each RTP packet back to its sender, and the keys pressed in the call are logged. No phone network
-- is behind it.
local st = require "util.stanza";
local socket = require "socket";
local jid_bare, jid_split = require "util.jid".bare, require "util.jid".split;
local base64 = require "util.encodings".base64;

local NS = "http://www.telnobex.com/session";
local providers = {}; -- user bare JID -> list of { id, username, host, port, password, enabled, prefix, register }
local next_id = 1;
local SESSION = "http://www.google.com/session";
local calls = {}; -- session id -> { udp = the call's socket, closed }

local function set(from, to)
	return st.iq({ type = "set", from = from, to = to, id = "gw" .. os.time() .. math.random(1000) });
end

local function from_call(stanza, type)
	local offer = stanza:get_child("session", SESSION);
	return set(stanza.attr.to, stanza.attr.from)
		:tag("session", { xmlns = SESSION, type = type, id = offer.attr.id, initiator = offer.attr.initiator });
end

-- the call's port: a binding response (same transaction id and USERNAME) to each binding request, RTP back to its sender
local function media(call)
	if call.closed then return; end
	while true do
		local data, ip, port = call.udp:receivefrom();
		if not data then return 0.02; end
		if data:byte(1) >= 0x80 then
			call.udp:sendto(data, ip, port);
		elseif #data >= 20 and data:sub(1, 2) == "\0\1" then
			local p, attr = 21, "";
			while p + 3 <= #data do
				local type, len = string.unpack(">I2I2", data, p);
				if type == 6 then attr = data:sub(p, p + 3 + len); end
				p = p + 4 + len;
			end
			call.udp:sendto(string.pack(">I2I2", 0x0101, #attr) .. data:sub(5, 20) .. attr, ip, port);
		end
	end
end

local function session(stanza, origin)
	local offer = stanza:get_child("session", SESSION);
	local type, sid = offer.attr.type, offer.attr.id;
	origin.send(st.reply(stanza));
	if type == "initiate" and not calls[sid] then
		local call = { udp = socket.udp() };
		call.udp:setsockname("127.0.0.1", 0);
		call.udp:settimeout(0);
		calls[sid] = call;
		local _, port = call.udp:getsockname();
		module:send(from_call(stanza, "accept"):tag("description", { xmlns = SESSION .. "/phone" })
			:tag("payload-type", { id = "0", name = "PCMU" }));
		module:send(from_call(stanza, "candidates"):tag("candidate", { name = "rtp", address = "127.0.0.1", port = tostring(port),
			preference = "1", username = ("%08x%08x"):format(math.random(0, 0x7fffffff), math.random(0, 0x7fffffff)),
			password = "gateway", protocol = "udp", type = "local", network = "0", generation = "0" }));
		module:add_timer(0.02, function() return media(call); end);
	elseif type == "terminate" and calls[sid] then
		calls[sid].closed = true;
		calls[sid].udp:close();
		calls[sid] = nil;
	end
	return true;
end

local function say(to, text)
	module:send(set("service@" .. module.host .. "/TelnoBex", to)
		:tag("telnobex", { xmlns = NS }):tag("body"):text(text));
end

local function handle(event)
	local stanza, origin = event.stanza, event.origin;
	if stanza.attr.type ~= "set" then return; end
	if stanza:get_child("session", SESSION) then return session(stanza, origin); end
	local telnobex = stanza.tags[1]; -- the app names its namespace in more than one way
	if not telnobex or telnobex.name ~= "telnobex" then return; end
	local body = telnobex and telnobex:get_child_text("body");
	if not body then return; end
	origin.send(st.reply(stanza));
	if jid_split(stanza.attr.to) ~= "service" then -- a key pressed in a call
		module:log("info", "DTMF %s in the call to %s", body, stanza.attr.to);
		return true;
	end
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
