"""Starts the README's OSGi framework (after `mvn -B verify`) on a copy of felix/conf and checks
the example servers through real sockets on loopback: RAW echo, PROTOBUF echo for service 1, an
unknown service ID closes the connection, and editing the RAW file moves that server."""
import glob, os, shutil, socket, subprocess, sys, tempfile, time

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", ".."))
results = []
LOG = "target/felix/framework-check.log"


def check(name, ok):
    results.append(ok)
    print(("ok   " if ok else "FAIL ") + name)


def listening(port):
    try:
        socket.create_connection(("localhost", port), timeout=1).close()
        return True
    except OSError:
        return False


def logged(text):
    with open(LOG) as f:
        return text in f.read()


def wait_for(condition, seconds=30):
    deadline = time.time() + seconds
    while time.time() < deadline:
        if condition():
            return True
        time.sleep(0.2)
    return False


def read_exactly(sock, count):
    data = b""
    while len(data) < count:
        chunk = sock.recv(count - len(data))
        if not chunk:
            break
        data += chunk
    return data


def raw_echo(port):
    try:
        with socket.create_connection(("localhost", port), timeout=10) as sock:
            sock.sendall(b"hello")
            return read_exactly(sock, 5) == b"hello"
    except OSError:
        return False


def protobuf_call(service_id):
    # SocketMessage: serviceID, commandCode 2, messageID 3, extProgramName "", payload "ping";
    # the example service answers with the same fields, so the same bytes.
    body = bytes([0x08, service_id, 0x10, 2, 0x18, 3, 0x22, 0, 0x2A, 4]) + b"ping"
    with socket.create_connection(("localhost", 3775), timeout=10) as sock:
        sock.sendall(bytes([len(body)]) + body)
        return body, read_exactly(sock, 1 + len(body))


conf = tempfile.mkdtemp()
for cfg in glob.glob("felix/conf/*.cfg"):
    shutil.copy(cfg, conf)
log = open(LOG, "w")
framework = subprocess.Popen(["java", "-Dfelix.config.properties=file:felix/config.properties",
                              "-Dfelix.fileinstall.dir=" + conf, "-jar", "target/felix/felix.jar"],
                             stdout=log, stderr=subprocess.STDOUT)
try:
    # a server listens first, then the example handlers bind to it
    check("both servers start", wait_for(lambda: logged("port 3775 in PROTOBUF") and logged("port 3776 in RAW")))
    time.sleep(1)
    with open(LOG) as f:
        errors = [line for line in f if "ERROR" in line]
    check("no error in the framework log", not errors)
    sys.stdout.writelines(errors)
    check("RAW server echoes bytes", raw_echo(3776))
    sent, received = protobuf_call(1)
    check("PROTOBUF service 1 answers", received == bytes([len(sent)]) + sent)
    check("unknown service ID closes the connection", protobuf_call(9)[1] == b"")

    raw_cfg = os.path.join(conf, "com.ge.dspmicro.tcpsocketserver-raw.cfg")
    with open(raw_cfg) as f:
        text = f.read()
    with open(raw_cfg, "w") as f:
        f.write(text.replace("port=3776", "port=3777"))
    moved = wait_for(lambda: logged("port 3777 in RAW")) and wait_for(lambda: raw_echo(3777))
    check("editing the RAW file moves it to the new port", moved and not listening(3776))
finally:
    framework.terminate()
    framework.wait(30)
    shutil.rmtree(conf)
    log.close()

print("framework check: %d passed, %d failed" % (results.count(True), results.count(False)))
sys.exit(0 if all(results) else 1)
