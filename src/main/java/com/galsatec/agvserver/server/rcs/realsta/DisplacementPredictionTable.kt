package com.galsatec.agvserver.server.rcs.realsta
