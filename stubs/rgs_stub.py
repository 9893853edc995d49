#!/usr/bin/env python3
"""Replacement for the RGS warehouse system (an ABP web app) of server/rgs/shensi (RGSTokenClient,
RGSContainer2LocationService, RGSUpdateTaskStatusService, RGSConfirmLightRackLocationsService) and
continuing/ContinuingOrderFetchingService. Paths: RGSApiConfig's defaults; replies: ABP's wrapper
{result, success, error {code, message, details}, unAuthorizedRequest, __abp}.
  POST /api/services/app/Account/IsTenantAvailable {tenancyName} -> {state: 1|3, tenantId}
  POST /api/TokenAuth/Authenticate {UserNameOrEmailAddress, Password} -> {accessToken, ...}: a new
       token for a known user/password (kept with its Abp.TenantId cookie), else HTTP 500
       "Login failed!" as ABP answers (RGSErrorHandler hands 500 bodies to the client)
  Only with "Authorization: Bearer <a token it issued>", else HTTP 401 (unAuthorizedRequest=true),
  under /api/services/public/Callback/:
  POST BindContainer2Location {ContainerCode, LocationCode, ...} binds (refused if another holds it)
  POST RemoveContainer2Location {ContainerCode, LocationCode, ...} unbinds (refused if not bound
       there); a transfer of that container is then done and no longer handed out
  POST UpdateTaskStatus {TaskId, AgvCode, Status EXECUTING|COMPLETE|CANCEL, Message} kept per task
  POST GetLightRackEmptyLocations {TaskIds} -> [{taskId, locationCode}]: each task gets one of the
       light-rack locations a test gave that is neither bound nor handed to another task (the
       same one when it asks again, until a container is bound there)
  GET  GetTransferLocations -> [{containerCode, locationCode, taskId, iBoxCode}] as a test gave
State: POST /__state with any of {"users": {"admin": "123qwe"}, "tenants": {"Default": 1},
  "lightRackLocations": ["LR-01"], "transfers": [{"containerCode": "C1", "locationCode": "A-01",
  "taskId": 7, "iBoxCode": "00"}], "bindings": {"A-01": "C1"}}; GET /__state also shows tokens,
  taskStatus and lightRackAssigned.
Usage: rgs_stub.py [--port 18082] [--user admin] [--password 123qwe]  (or RGS_STUB_PORT/_USER/_PASSWORD)"""
import os, re, uuid
import peer

CB = "/api/services/public/Callback/"
APIS = ("bindcontainer2location", "removecontainer2location", "updatetaskstatus", "getlightrackemptylocations",
        "gettransferlocations")


def abp(result=None, error=None, status=200, unauth=False):
    return status, {"result": result, "success": error is None, "unAuthorizedRequest": unauth, "__abp": True,
                    "error": error and {"code": 0, "message": error, "details": None, "validationErrors": None}}


class Rgs(peer.Stub):
    name, env, port = "rgs", "RGS", 18082

    @classmethod
    def options(cls, ap):
        ap.add_argument("--user", default=os.environ.get("RGS_STUB_USER", "admin"))
        ap.add_argument("--password", default=os.environ.get("RGS_STUB_PASSWORD", "123qwe"))

    def __init__(self, args):
        super().__init__(args)
        self.users, self.tenants = {args.user: args.password}, {"Default": 1}
        self.tokens, self.bindings, self.task_status = {}, {}, {}
        self.light_rack, self.light_assigned, self.transfers = [], {}, []

    def handle(self, method, path, headers, body):
        if path == "/api/services/app/Account/IsTenantAvailable" and method == "POST":
            tid = self.tenants.get((body or {}).get("tenancyName"))
            return abp({"state": 1 if tid else 3, "tenantId": tid})
        if path == "/api/TokenAuth/Authenticate" and method == "POST":
            user = body.get("UserNameOrEmailAddress")
            if user not in self.users or self.users[user] != body.get("Password"):
                return abp(error="Login failed!", status=500)
            token = uuid.uuid4().hex
            tenant = re.search(r"Abp\.TenantId=(\d+)", headers.get("cookie", ""))
            self.tokens[token] = {"user": user, "tenantId": int(tenant.group(1)) if tenant else None}
            return abp({"accessToken": token, "encryptedAccessToken": token, "expireInSeconds": 86400, "userId": 1})
        if not path.startswith(CB) or method != ("GET" if path.endswith("GetTransferLocations") else "POST"):
            return abp(error="No such api: %s %s" % (method, path), status=404)
        auth = headers.get("authorization", "")
        if not auth.startswith("Bearer ") or auth[7:] not in self.tokens:
            return abp(error="Current user did not login to the application!", status=401, unauth=True)
        api = path[len(CB):].lower()
        return getattr(self, api)(body) if api in APIS else abp(error="No such api", status=404)

    def bindcontainer2location(self, b):
        box, loc = b["ContainerCode"], b["LocationCode"]
        if self.bindings.get(loc) not in (None, box):
            return abp(error="Location %s holds container %s" % (loc, self.bindings[loc]))
        for other in [l for l, c in self.bindings.items() if c == box]:
            del self.bindings[other]
        self.bindings[loc] = box
        self.light_assigned = {t: l for t, l in self.light_assigned.items() if l != loc}
        return abp()

    def removecontainer2location(self, b):
        box, loc = b["ContainerCode"], b["LocationCode"]
        if self.bindings.get(loc) != box:
            return abp(error="Container %s is not at location %s" % (box, loc))
        del self.bindings[loc]
        self.transfers = [t for t in self.transfers if t.get("containerCode") != box]
        return abp()

    def updatetaskstatus(self, b):
        if b.get("Status") not in ("EXECUTING", "COMPLETE", "CANCEL"):
            return abp(error="Unknown status %r" % b.get("Status"))
        self.task_status.setdefault(str(b["TaskId"]), []).append(b["Status"])
        return abp()

    def getlightrackemptylocations(self, b):
        out = []
        for task in b.get("TaskIds") or []:
            loc = self.light_assigned.get(str(task))
            if loc is None:
                taken = set(self.bindings) | set(self.light_assigned.values())
                loc = next((l for l in self.light_rack if l not in taken), None)
                if loc is None:
                    continue
                self.light_assigned[str(task)] = loc
            out.append({"taskId": task, "locationCode": loc})
        return abp(out)

    def gettransferlocations(self, b):
        return abp(self.transfers)

    def get_state(self):
        return {"users": self.users, "tenants": self.tenants, "tokens": self.tokens, "bindings": self.bindings,
                "taskStatus": self.task_status, "lightRackLocations": self.light_rack,
                "lightRackAssigned": self.light_assigned, "transfers": self.transfers}

    def set_state(self, o):
        self.users, self.tenants = o.get("users", self.users), o.get("tenants", self.tenants)
        self.bindings, self.transfers = o.get("bindings", self.bindings), o.get("transfers", self.transfers)
        if "lightRackLocations" in o:
            self.light_rack, self.light_assigned = o["lightRackLocations"], {}


if __name__ == "__main__":
    peer.main(Rgs)
