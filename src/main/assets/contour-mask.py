# The server side of the phone's WireGuard mask (core/WireGuardMask, core/MaskedRelay).
# Listens on the public UDP port, opens masked datagrams and hands them to WireGuard on
# 127.0.0.1:<wg port>; WireGuard's replies go back masked. A masked datagram is a 12-byte nonce,
# ChaCha20 (RFC 8439) over the 2-byte big-endian body length and the body, then 0-46 random bytes.
# Usage: contour-mask.py <public port> <wireguard port>
import hashlib
import os
import select
import socket
import struct
import sys

KEY = hashlib.sha256(b"contour-mask-v1").digest()


def _rotl(v, c):
    return ((v << c) & 0xFFFFFFFF) | (v >> (32 - c))


def _quarter(x, a, b, c, d):
    x[a] = (x[a] + x[b]) & 0xFFFFFFFF; x[d] = _rotl(x[d] ^ x[a], 16)
    x[c] = (x[c] + x[d]) & 0xFFFFFFFF; x[b] = _rotl(x[b] ^ x[c], 12)
    x[a] = (x[a] + x[b]) & 0xFFFFFFFF; x[d] = _rotl(x[d] ^ x[a], 8)
    x[c] = (x[c] + x[d]) & 0xFFFFFFFF; x[b] = _rotl(x[b] ^ x[c], 7)


def chacha20_xor(key, nonce, data, counter=0):
    out = bytearray(data)
    for offset in range(0, len(out), 64):
        state = [0x61707865, 0x3320646E, 0x79622D32, 0x6B206574]
        state += list(struct.unpack("<8I", key)) + [counter & 0xFFFFFFFF]
        state += list(struct.unpack("<3I", nonce))
        x = list(state)
        for _ in range(10):
            _quarter(x, 0, 4, 8, 12); _quarter(x, 1, 5, 9, 13); _quarter(x, 2, 6, 10, 14); _quarter(x, 3, 7, 11, 15)
            _quarter(x, 0, 5, 10, 15); _quarter(x, 1, 6, 11, 12); _quarter(x, 2, 7, 8, 13); _quarter(x, 3, 4, 9, 14)
        stream = struct.pack("<16I", *[(x[i] + state[i]) & 0xFFFFFFFF for i in range(16)])
        for i in range(min(64, len(out) - offset)):
            out[offset + i] ^= stream[i]
        counter += 1
    return bytes(out)


def seal(body):
    nonce = os.urandom(12)
    trailer = os.urandom(os.urandom(1)[0] % 47)
    return nonce + chacha20_xor(KEY, nonce, struct.pack(">H", len(body)) + body) + trailer


def open_masked(data):
    if len(data) < 14:
        return None
    plain = chacha20_xor(KEY, data[:12], data[12:])
    size = struct.unpack(">H", plain[:2])[0]
    if size < 4 or size > len(plain) - 2:
        return None
    inner = plain[2:2 + size]
    if 1 <= inner[0] <= 4 and inner[1:4] == b"\0\0\0":
        return inner
    return None


def main():
    public_port, wg_port = int(sys.argv[1]), int(sys.argv[2])
    public = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    public.bind(("0.0.0.0", public_port))
    # One socket towards WireGuard per phone address, so replies find their way back.
    by_client, by_socket = {}, {}
    while True:
        ready, _, _ = select.select([public] + list(by_socket), [], [])
        for sock in ready:
            if sock is public:
                data, client = public.recvfrom(4096)
                inner = open_masked(data)
                if inner is None:
                    continue  # junk before a handshake, or not ours
                local = by_client.get(client)
                if local is None:
                    local = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
                    local.connect(("127.0.0.1", wg_port))
                    by_client[client], by_socket[local] = local, client
                local.send(inner)
            else:
                try:
                    public.sendto(seal(sock.recv(4096)), by_socket[sock])
                except OSError:
                    pass


if __name__ == "__main__":
    main()
