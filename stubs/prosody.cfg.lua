-- Stand-in for the XMPP servers Bridano talks to: Debian's prosody on this machine, started by stubs/xmpp-server.
-- Paths come from the environment that script sets.
local dir = os.getenv("BRIDANO_XMPP_DIR")
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { debug = dir .. "/prosody.log" }
daemonize = false
run_as_root = true
plugin_paths = { os.getenv("BRIDANO_STUBS") }

modules_enabled = { "roster", "saslauth", "disco", "vcard_legacy", "private", "register", "ping", "presence", "version", "posix" }
modules_disabled = { "s2s", "offline", "tls", "carbons" }

c2s_ports = { 5222 }
-- Bridano (bridano.com) and Google Talk (talk.google.com) accounts use direct TLS on 443
c2s_direct_tls_ports = { 443 }
ssl = { certificate = dir .. "/cert.pem", key = dir .. "/key.pem" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "localhost"
VirtualHost "bridano.com"
VirtualHost "gmail.com"

Component "conference.localhost" "muc"
	muc_room_locking = false

-- the chat transports' stand-in (mod_transport_stub.lua)
Component "msn.transport.chatgate.example" "transport_stub"
Component "yahoo.transport.chatgate.example" "transport_stub"
Component "aim.transport.chatgate.example" "transport_stub"
Component "icq.transport.chatgate.example" "transport_stub"

-- the Bridano VoIP gateway bot's stand-in (mod_gateway_stub.lua)
Component "callbridge.example" "gateway_stub"
