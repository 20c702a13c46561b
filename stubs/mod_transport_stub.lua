-- Stand-in for the maker's chat transports (MSN, Yahoo!, AIM, ICQ): a prosody component module for
-- <network>.transport.chatgate.example. It keeps each user's registration, answers register and remove,
-- adds and renames the contacts the app asks for (as name%domain@transport, in the user's roster) and
-- sends their presence while the user is registered and online.
local st = require "util.stanza";
local jid_split, jid_bare = require "util.jid".split, require "util.jid".bare;
local rostermanager = require "core.rostermanager";

local host = module.host;
local registered = {}; -- user bare JID -> username on the network

local function contacts_of(user)
	local node, user_host = jid_split(user);
	return rostermanager.load_roster(node, user_host), node, user_host;
end

local function presence_of_contacts(user, to)
	local roster = contacts_of(user);
	for contact in pairs(roster) do
		if contact and contact:sub(-#host - 1) == "@" .. host then
			module:send(st.presence({ from = contact .. "/transport", to = to }):tag("status"):text("Online"):up());
		end
	end
end

local function set_contact(user, contact, name)
	local roster, node, user_host = contacts_of(user);
	roster[contact] = { subscription = "both", name = name ~= "" and name or nil, groups = {} };
	rostermanager.save_roster(node, user_host, roster, contact);
	rostermanager.roster_push(node, user_host, contact);
end

module:hook("iq/host", function(event)
	local stanza, origin = event.stanza, event.origin;
	local user = jid_bare(stanza.attr.from);
	local query = stanza.tags[1];
	if stanza.attr.type ~= "set" or not query then
		return origin.send(st.error_reply(stanza, "cancel", "feature-not-implemented"));
	end
	local xmlns = query.attr.xmlns;
	if xmlns == "jabber:iq:register" then
		if query:get_child("remove") then
			registered[user] = nil;
			module:send(st.presence({ from = host, to = user, type = "unavailable" }));
		else
			registered[user] = query:get_child_text("username");
			module:send(st.presence({ from = host, to = stanza.attr.from }));
		end
		return origin.send(st.reply(stanza));
	end
	if not registered[user] then
		return origin.send(st.error_reply(stanza, "auth", "registration-required"));
	end
	local item = query:get_child("item");
	local contact = item and item.attr.jid and (item.attr.jid:gsub("@", "%%") .. "@" .. host);
	if item and xmlns == "jabber:iq:subscribe:telnobex-transport" then
		set_contact(user, contact, item.attr.name or "");
		origin.send(st.reply(stanza));
		module:send(st.presence({ from = contact .. "/transport", to = stanza.attr.from }):tag("status"):text("Online"):up());
		return true;
	elseif item and xmlns == "jabber:iq:roster:telnobex-transport" then
		set_contact(user, item.attr.jid, item.attr.name or "");
		return origin.send(st.reply(stanza));
	end
	return origin.send(st.error_reply(stanza, "cancel", "feature-not-implemented"));
end);

-- the user's presence to the transport: subscriptions are granted, probes and logins answered
module:hook("presence/host", function(event)
	local stanza = event.stanza;
	local user, t = jid_bare(stanza.attr.from), stanza.attr.type;
	if t == "subscribe" then
		module:send(st.presence({ from = host, to = user, type = "subscribed" }));
	elseif (t == nil or t == "probe") and registered[user] then
		module:send(st.presence({ from = host, to = stanza.attr.from }));
		presence_of_contacts(user, stanza.attr.from);
	end
	return true;
end);

module:hook("presence/bare", function(event)
	local stanza = event.stanza;
	if stanza.attr.type == "probe" and registered[jid_bare(stanza.attr.from)] then
		module:send(st.presence({ from = stanza.attr.to .. "/transport", to = stanza.attr.from }));
	end
	return true;
end);
