package com.galsatec.agvserver.server.pipeline.model
