#!/usr/bin/env python3
"""Stand-in for a coordinator XBee in API mode 2 and its remote modules, for machines without the device.

Usage: xbee_standin.py PATH ADDRESS=type,type,... [ADDRESS=...]
Opens a pseudo-terminal and links its slave end to PATH (point talradex.serial at it). Each further
argument is one module: its 64-bit address as 16 hex digits and one device type per device; every
state starts at 0. A line "ADDRESS DEVICE STATE" on standard input sets that state at the module and
sends 10,state,device from it. Prints one line for each frame it takes and sends.
"""
import os
import pty
import signal
import sys
import threading
import tty

START, ESCAPE = 0x7E, 0x7D
BROADCAST = bytes([0, 0, 0, 0, 0, 0, 0xFF, 0xFF])
ADDRESS_NOT_FOUND = 0x24


def frame(data):
    body = len(data).to_bytes(2, "big") + data + bytes([0xFF - (sum(data) & 0xFF)])
    out = bytearray([START])
    for b in body:
        out += bytes([ESCAPE, b ^ 0x20]) if b in (START, ESCAPE, 0x11, 0x13) else bytes([b])
    return bytes(out)


class Network:
    def __init__(self, master, modules):
        self.master = master
        self.modules = modules  # address -> [types, states]
        self.lock = threading.Lock()

    def send(self, data):
        with self.lock:
            os.write(self.master, frame(data))
            print("sent", data.hex(" "), flush=True)

    def send_from(self, address, data):
        self.send(bytes([0x90]) + address + bytes([0xFF, 0xFE, 0x01]) + bytes(data))

    def take(self, data):
        print("took", data.hex(" "), flush=True)
        if data[0] != 0x10 or len(data) < 14:
            return
        frame_id, dest, payload = data[1], data[2:10], data[14:]
        targets = list(self.modules) if dest == BROADCAST else [dest] if dest in self.modules else []
        self.send(bytes([0x8B, frame_id, 0xFF, 0xFE, 0, 0 if targets else ADDRESS_NOT_FOUND, 0]))
        for address in targets:
            types, states = self.modules[address]
            if payload[:1] == b"\x08":
                self.send_from(address, [9] + types + states)
            elif payload[:1] == b"\x03" and len(payload) >= 3 and payload[2] < len(states):
                states[payload[2]] = payload[1]

    def read_frames(self):
        """Takes each frame from the master end, undoing the escapes."""
        data, length, escaped = None, None, False
        while True:
            for b in os.read(self.master, 1024):
                if b == START:
                    data, length, escaped = bytearray(), None, False
                    continue
                if data is None:
                    continue
                if b == ESCAPE:
                    escaped = True
                    continue
                if escaped:
                    b, escaped = b ^ 0x20, False
                data.append(b)
                if length is None and len(data) == 2:
                    length, data = int.from_bytes(data, "big"), bytearray()
                elif length is not None and len(data) == length + 1:
                    if sum(data) & 0xFF == 0xFF:
                        self.take(bytes(data[:-1]))
                    data = None

    def read_states(self):
        """Lines "ADDRESS DEVICE STATE": a state changed at the module itself."""
        for line in sys.stdin:
            parts = line.split()
            if len(parts) != 3:
                continue
            address, device, state = bytes.fromhex(parts[0]), int(parts[1]), int(parts[2])
            if address in self.modules and device < len(self.modules[address][1]):
                self.modules[address][1][device] = state
                self.send_from(address, [10, state, device])


def main():
    path = sys.argv[1]
    modules = {}
    for arg in sys.argv[2:]:
        address, types = arg.split("=")
        types = [int(t) for t in types.split(",")]
        modules[bytes.fromhex(address)] = [types, [0] * len(types)]
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(path):
        os.unlink(path)
    os.symlink(os.ttyname(slave), path)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    network = Network(master, modules)
    threading.Thread(target=network.read_states, daemon=True).start()
    print("XBee stand-in on", path, "->", os.ttyname(slave), "modules:", len(modules), flush=True)
    try:
        network.read_frames()
    finally:
        os.unlink(path)


if __name__ == "__main__":
    main()
