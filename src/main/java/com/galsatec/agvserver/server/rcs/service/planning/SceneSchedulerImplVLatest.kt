package com.galsatec.agvserver.server.rcs.service.planning
