package com.galsatec.agvserver.server.rcs.collision
