#!/bin/bash
{{HEADER}}
set -eu

PORT={{PORT}}
WG_PORT={{WG_PORT}}
MASK={{MASK}}
FORCE={{FORCE}}
CLIENT_KEY='{{CLIENT_PUBLIC_KEY}}'
PRESHARED_KEY='{{PRESHARED_KEY}}'
CLIENT_ADDRESS={{CLIENT_ADDRESS}}
SUBNET={{SUBNET}}
SERVER_ADDRESS={{SERVER_ADDRESS}}
CONF=/etc/wireguard/wg0.conf
STATE=/etc/wireguard/contour.env

echo "CONTOUR_STAGE=packages"
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q wireguard-tools iptables python3

# A server set up before keeps its mode and port unless this run switches it.
if [ -f "$STATE" ] && [ "$FORCE" != 1 ]; then
    . "$STATE"
fi
echo "MASK=$MASK" > "$STATE"
echo "PORT=$PORT" >> "$STATE"
if [ "$MASK" = 1 ]; then LISTEN=$WG_PORT; else LISTEN=$PORT; fi

echo "CONTOUR_STAGE=peer"
mkdir -p /etc/wireguard
umask 077
[ -f /etc/wireguard/server.key ] || wg genkey > /etc/wireguard/server.key
SERVER_KEY=$(cat /etc/wireguard/server.key)
SERVER_PUBLIC_KEY=$(echo "$SERVER_KEY" | wg pubkey)
if [ ! -f "$CONF" ]; then
    printf '[Interface]\nAddress = %s/24\nListenPort = %s\nPrivateKey = %s\n' \
        "$SERVER_ADDRESS" "$LISTEN" "$SERVER_KEY" > "$CONF"
fi
sed -i "s/^ListenPort = .*/ListenPort = $LISTEN/" "$CONF"
cat > /etc/wireguard/contour-peer.py <<'PEER_PROGRAM'
{{PEER_PROGRAM}}
PEER_PROGRAM
if ! TUNNEL_ADDRESS=$(python3 /etc/wireguard/contour-peer.py "$CONF" "$SUBNET" "$SERVER_ADDRESS" \
        "$CLIENT_ADDRESS" "$CLIENT_KEY" "$PRESHARED_KEY"); then
    echo "{{NO_FREE_ADDRESS}}"
    exit 1
fi

echo "CONTOUR_STAGE=network"
echo 'net.ipv4.ip_forward = 1' > /etc/sysctl.d/99-contour.conf
sysctl -q -p /etc/sysctl.d/99-contour.conf
OUT=$(ip -4 route show default | awk '{print $5; exit}')
iptables -t nat -C POSTROUTING -s "$SUBNET/24" -o "$OUT" -j MASQUERADE 2>/dev/null ||
    iptables -t nat -A POSTROUTING -s "$SUBNET/24" -o "$OUT" -j MASQUERADE
iptables -C FORWARD -i wg0 -j ACCEPT 2>/dev/null || iptables -A FORWARD -i wg0 -j ACCEPT
iptables -C FORWARD -o wg0 -j ACCEPT 2>/dev/null || iptables -A FORWARD -o wg0 -j ACCEPT

echo "CONTOUR_STAGE=service"
systemctl enable -q wg-quick@wg0
systemctl restart wg-quick@wg0
if [ "$MASK" = 1 ]; then
    cat > /usr/local/bin/contour-mask.py <<'MASK_PROGRAM'
{{MASK_PROGRAM}}
MASK_PROGRAM
    printf '[Unit]\nAfter=network-online.target\n[Service]\nExecStart=/usr/bin/python3 /usr/local/bin/contour-mask.py %s %s\nRestart=always\n[Install]\nWantedBy=multi-user.target\n' \
        "$PORT" "$WG_PORT" > /etc/systemd/system/contour-mask.service
    systemctl daemon-reload
    systemctl enable -q contour-mask
    systemctl restart contour-mask
    MASK_TEXT="{{MASK_ON_WORD}}"; MASK_VALUE=on
else
    systemctl disable -q --now contour-mask 2>/dev/null || true
    MASK_TEXT="{{MASK_OFF_WORD}}"; MASK_VALUE=off
fi

echo "{{ADDRESS_LABEL}} $SERVER_ADDRESS"
echo "{{KEY_LABEL}}"
echo "CONTOUR_SERVER_PUBLIC_KEY=$SERVER_PUBLIC_KEY"
echo "{{TUNNEL_LABEL}}"
echo "CONTOUR_TUNNEL_ADDRESS=$TUNNEL_ADDRESS/32"
echo "{{MASK_LABEL}} $MASK_TEXT"
echo "CONTOUR_MASK=$MASK_VALUE"
echo "{{PORT_LABEL}} $PORT"
echo "CONTOUR_PORT=$PORT"
echo "CONTOUR_STAGE=done"
