-- Tables that only the magic-api scripts (src/main/resources/magic-api) read and write, applied
-- by Spring SQL init after schema.sql on every start. Their columns are the fields of the domain
-- classes in server/domain. Task locks (LockTask) are kept in Redis by the Kotlin code itself.

-- 机器人通信链路 (RobotSession): one link per robot. websoc_id is the websocket of the link;
-- update_time is stamped by keepAliveByRobotIDList.
create table if not exists robot_session (
    robot_id int unsigned not null primary key,
    session varchar(64) not null,
    websoc_id varchar(64) null,
    secret varchar(64) not null,
    create_time datetime not null default current_timestamp,
    update_time datetime not null default current_timestamp,
    index (websoc_id)
);

-- open websocket connections (WebsocState), stamped every 3 seconds by sync-websoc-state
create table if not exists websoc_state (
    websoc_id varchar(64) not null primary key,
    update_time datetime not null default current_timestamp
);

-- point locks (LockPoint): a point is held by one locker until unlocked or until expire_time
create table if not exists lock_point (
    point_id varchar(100) not null primary key,
    locker varchar(200) not null,
    lock_flag varchar(50) null,
    param1 varchar(200) null,
    param2 varchar(200) null,
    param3 varchar(200) null,
    update_time datetime not null default current_timestamp,
    expire_time datetime not null,
    index (locker),
    index (expire_time)
);

-- robot locks (LockRobot): a robot is held by one locker until unlocked or until expire_time
create table if not exists lock_robot (
    robot_id int unsigned not null primary key,
    locker varchar(200) not null,
    lock_flag varchar(50) null,
    param1 varchar(200) null,
    param2 varchar(200) null,
    param3 varchar(200) null,
    update_time datetime not null default current_timestamp,
    expire_time datetime not null,
    index (expire_time)
);

-- the latest state of each robot (RobotMonitor)
create table if not exists robot_monitor (
    robot_id int unsigned not null primary key,
    ip varchar(50) null,
    mac varchar(50) null,
    status_flag varchar(50) null,
    battery bigint not null default 0,
    pos_x double not null default 0,
    pos_y double not null default 0,
    temperature double not null default 0,
    remark varchar(500) null,
    update_time datetime null,
    power bigint not null default 0,
    linear_speed double not null default 0,
    angular_speed double not null default 0,
    chas_orientation double not null default 0,
    board_orientation double not null default 0,
    stacking_state varchar(50) null,
    taskid bigint not null default 0,
    chastaskno bigint not null default 0,
    lifttaskno bigint not null default 0
);

-- commands sent to robots and their outcome (TaskLog)
create table if not exists task_log (
    log_id bigint unsigned not null auto_increment primary key,
    robot_id int unsigned not null default 0,
    task_id int unsigned not null default 0,
    task_no bigint not null default 0,
    cmd text null,
    status_code int not null default 0,
    result_code int not null default 0,
    create_time datetime not null default current_timestamp,
    update_time datetime null,
    err_msg text null,
    parent_id bigint not null default 0,
    final_flag tinyint(1) not null default 0,
    index (create_time)
);

-- registered apps and their secrets (AppInfo)
create table if not exists app_info (
    appid varchar(64) not null primary key,
    secret varchar(200) not null,
    remark varchar(500) null,
    create_time datetime not null default current_timestamp,
    update_time datetime null default current_timestamp
);
