package com.galsatec.agvserver.server.rcs.service
