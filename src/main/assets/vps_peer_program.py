# Adds this phone as a WireGuard peer to the server's wg0.conf and prints its tunnel address.
# Arguments: conf subnet server_address wanted_address client_public_key [preshared_key]
# The wanted address is taken when free, else the first free one in the /24; a key already
# listed keeps its address. Exits 1 when the subnet has no free address.
import ipaddress
import re
import subprocess
import sys

conf, subnet, server, wanted, client_key = sys.argv[1:6]
preshared = sys.argv[6] if len(sys.argv) > 6 else ""
text = open(conf).read()
peers = re.findall(r"\[Peer\][^\[]*", text)
for peer in peers:
    if re.search(r"PublicKey\s*=\s*" + re.escape(client_key) + r"\s", peer + "\n"):
        found = re.search(r"AllowedIPs\s*=\s*([0-9.]+)/32", peer)
        if found:
            print(found.group(1))
            sys.exit(0)
taken = set(re.findall(r"AllowedIPs\s*=\s*([0-9.]+)/32", text)) | {server}
network = ipaddress.ip_network(subnet + "/24", strict=False)
hosts = [str(h) for h in network.hosts()]
free = [h for h in ([wanted] if wanted in hosts else []) + hosts if h not in taken]
if not free:
    sys.exit(1)
address = free[0]
block = "\n[Peer]\nPublicKey = %s\n" % client_key
if preshared:
    block += "PresharedKey = %s\n" % preshared
block += "AllowedIPs = %s/32\n" % address
with open(conf, "a") as out:
    out.write(block)
if subprocess.call(["ip", "link", "show", "wg0"], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL) == 0:
    subprocess.call(["bash", "-c", "wg syncconf wg0 <(wg-quick strip wg0)"])
print(address)
