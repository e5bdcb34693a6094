#!/bin/sh
# Stand-in for the managed agent's install script, served by stubs/servers (AgentDistribution.kt),
# which fills in the @...@ values. Usage: install.sh --json [--channel stable|dogfood].
# It installs the stand-in agent under ${XDG_DATA_HOME:-$HOME/.local/share}/<install dir>: resolves the
# CLI and adapter versions from the registry's dist-tags, links this machine's Node, writes a launcher
# (install/launch.js: "acp" starts the stand-in ACP agent, "install" runs this installer again) and the
# pointer install/current.json. stdout: one JSON line a phase ({"type":"progress","phase":...}), then
# {"type":"result","status":"installed|up-to-date|failed|busy"[,"error":{"phase":...,"message":...}]}.
# Exit codes: 0 done, 1 failed, 2 usage error, 3 another installation holds the lock.
set -u
REGISTRY='@REGISTRY@'
CLI='@CLI@'
ADAPTER='@ADAPTER@'
AGENT_COMMAND='@AGENT_COMMAND@'
ROOT="${XDG_DATA_HOME:-$HOME/.local/share}/@INSTALL_DIR@"
LOCK="$ROOT/install.lock"
CHANNEL=
while [ $# -gt 0 ]; do
  case "$1" in
    --json) ;;
    --channel) [ $# -gt 1 ] || exit 2; CHANNEL=$2; shift ;;
    *) echo "unknown option: $1" >&2; exit 2 ;;
  esac
  shift
done

progress() { echo "{\"type\":\"progress\",\"phase\":\"$1\"}"; }
fail() { echo "{\"type\":\"result\",\"status\":\"failed\",\"error\":{\"phase\":\"$1\",\"message\":\"$2\"}}"; exit 1; }
# The version a package's dist-tag names, read from the registry; empty when the tag is absent.
tag() {
  curl -fsS "$REGISTRY/-/package/$(echo "$1" | sed 's|/|%2f|')/dist-tags" |
    sed -n "s/.*\"$2\" *: *\"\([^\"]*\)\".*/\1/p"
}
# A string field of a JSON file this script wrote.
field() { sed -n "s/.*\"$2\" *: *\"\([^\"]*\)\".*/\1/p" "$1" 2>/dev/null; }

progress lock
mkdir -p "$ROOT" || fail lock "cannot create $ROOT"
waited=0
until mkdir "$LOCK" 2>/dev/null && echo $$ > "$LOCK/pid"; do
  holder=$(cat "$LOCK/pid" 2>/dev/null)
  # A lock whose holder has died is taken over.
  if [ -n "$holder" ] && ! kill -0 "$holder" 2>/dev/null; then rm -rf "$LOCK"; continue; fi
  waited=$((waited + 1))
  if [ $waited -gt 6 ]; then echo '{"type":"result","status":"busy"}'; exit 3; fi
  sleep 0.5
done
trap 'rm -rf "$LOCK"' EXIT

progress resolve
[ -n "$CHANNEL" ] || CHANNEL=$(field "$ROOT/agent/settings.json" updateChannel)
case "${CHANNEL:=stable}" in stable) TAG=latest ;; dogfood) TAG=dogfood ;; *) exit 2 ;; esac
CLI_VERSION=$(tag "$CLI" $TAG)
ADAPTER_VERSION=$(tag "$ADAPTER" $TAG)
[ -n "$CLI_VERSION" ] || CLI_VERSION=$(tag "$CLI" latest)
[ -n "$ADAPTER_VERSION" ] || ADAPTER_VERSION=$(tag "$ADAPTER" latest)
[ -n "$CLI_VERSION" ] && [ -n "$ADAPTER_VERSION" ] || fail resolve "the registry lists no $CHANNEL release"
if [ "$(field "$ROOT/install/current.json" cliVersion)" = "$CLI_VERSION" ] &&
   [ "$(field "$ROOT/install/current.json" adapterVersion)" = "$ADAPTER_VERSION" ]; then
  echo '{"type":"result","status":"up-to-date"}'
  exit 0
fi

progress node
NODE=$(command -v node) || fail node "no Node runtime on PATH"
mkdir -p "$ROOT/runtime/bin" && ln -sf "$NODE" "$ROOT/runtime/bin/node" || fail node "cannot link $NODE"

progress install
RELEASE="$ROOT/agent/$CLI_VERSION"
mkdir -p "$RELEASE" || fail install "cannot create $RELEASE"
cat > "$RELEASE/launch.js" <<EOF || fail install "cannot write the launcher"
// Stand-in launcher of the managed agent $CLI_VERSION (adapter $ADAPTER_VERSION), written by the
// stand-in install script: "acp" starts the stand-in ACP agent on this process's stdio, "install"
// runs the installer again.
const { spawn } = require('child_process');
const path = require('path');
const [verb, ...rest] = process.argv.slice(2);
const run = verb === 'install' ? ['/bin/sh', [path.join(__dirname, 'installer.sh'), ...rest]]
  : verb === 'acp' ? ['$AGENT_COMMAND', rest] : null;
if (!run) { console.error('usage: launch.js acp | install --json'); process.exit(2); }
const child = spawn(run[0], run[1], { stdio: 'inherit' });
for (const signal of ['SIGINT', 'SIGTERM']) process.on(signal, () => child.kill(signal));
child.on('error', (error) => { console.error(error.message); process.exit(1); });
child.on('exit', (code) => process.exit(code === null ? 1 : code));
EOF

progress check
"$ROOT/runtime/bin/node" --check "$RELEASE/launch.js" || fail check "the launcher does not parse"

progress switch
mkdir -p "$ROOT/install" &&
  cp "$0" "$ROOT/install/installer.sh.new" && mv -f "$ROOT/install/installer.sh.new" "$ROOT/install/installer.sh" &&
  cp "$RELEASE/launch.js" "$ROOT/install/launch.js.new" && mv -f "$ROOT/install/launch.js.new" "$ROOT/install/launch.js" &&
  echo "{\"updateChannel\":\"$CHANNEL\"}" > "$ROOT/agent/settings.json" &&
  echo "{\"node\":\"runtime/bin/node\",\"cliVersion\":\"$CLI_VERSION\",\"adapterVersion\":\"$ADAPTER_VERSION\"}" \
    > "$ROOT/install/current.json.new" && mv -f "$ROOT/install/current.json.new" "$ROOT/install/current.json" ||
  fail switch "cannot activate $CLI_VERSION"

progress cleanup
for old in "$ROOT"/agent/*/; do
  [ "${old%/}" = "$RELEASE" ] || rm -rf "$old"
done
echo '{"type":"result","status":"installed"}'
