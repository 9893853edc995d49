-- Base schema, applied by Spring SQL init on every start, before DbverPatchService runs.
-- It holds the tables and views the code and the dbver runners read or alter but that nothing
-- creates, in their shape before the runners: the columns the runners add stay out, so the
-- runners add them (and backfill) on the first start. Every statement may run again: tables
-- are created if missing, seed rows inserted with INSERT IGNORE.
-- map_point.point_id and map_location.location_id share one key space (paths, v_map_point and
-- task_queue.dstlocid mix them), so both are given by whoever writes the map, not auto-numbered.

-- ---------------------------------------------------------------- scene and map
create table if not exists map_scene (
    scene_id int unsigned not null auto_increment primary key,
    workplace_id int unsigned not null default 0,
    scene_name varchar(100) not null,
    width double not null default 0,
    height double not null default 0,
    remark varchar(500) null,
    creator_id int unsigned not null default 0,
    create_time datetime not null default current_timestamp,
    updator_id int unsigned not null default 0,
    update_time datetime null default current_timestamp,
    slam_id int unsigned not null default 0,
    scale int not null default 0,
    safe_dist double not null default 1.0,
    timed_flag tinyint(1) not null default 0,
    pause_flag tinyint(1) not null default 0,
    max_xy_miss double not null default 0.15,
    max_angle_miss double not null default 10.0,
    max_layer int not null default 5,
    charge_flag char(2) not null default 'nn',
    autoparkingseconds int not null default 0
);

create table if not exists map_point (
    point_id int unsigned not null primary key,
    point_name varchar(100) null,
    scene_id int unsigned not null default 0,
    pos_x double not null default 0,
    pos_y double not null default 0,
    park_flag tinyint(1) not null default 0,
    dodge_flag tinyint(1) not null default 0,
    queue_flag tinyint(1) not null default 0,
    rotate_flag tinyint(1) not null default 1,
    checkpoint_flag tinyint(1) not null default 0,
    navigation_flag tinyint unsigned not null default 0,
    index (scene_id)
);

create table if not exists map_location_model (
    model_id int unsigned not null auto_increment primary key,
    model_name varchar(50) not null,
    model_code varchar(30) not null,
    icon_url varchar(200) null,
    order_no int not null default 0,
    creator_id int unsigned not null default 0,
    updator_id int unsigned not null default 0,
    unique key (model_code)
);

-- the work area kinds of PointModelCode; V230922a adds autogate (order 6)
insert ignore into map_location_model (model_name, model_code, icon_url, order_no, creator_id, updator_id) values
    ('点', 'point', '/images/point.jpg', 0, 1, 1),
    ('充电区', 'charging-area', '/images/charging-area.jpg', 1, 1, 1),
    ('停车区', 'parking-area', '/images/parking-area.jpg', 2, 1, 1),
    ('移动货架区', 'shelf-area', '/images/shelf-area.jpg', 3, 1, 1),
    ('料箱拣选区', 'picking-area', '/images/picking-area.jpg', 4, 1, 1),
    ('换电区', 'replacing-area', '/images/replacing-area.jpg', 5, 1, 1);

create table if not exists map_location (
    location_id int unsigned not null primary key,
    model_id int unsigned not null,
    scene_id int unsigned not null default 0,
    location_name varchar(100) not null,
    pos_x double not null default 0,
    pos_y double not null default 0,
    index (scene_id)
);

create table if not exists map_path (
    path_id int unsigned not null auto_increment primary key,
    scene_id int unsigned not null default 0,
    src_id int unsigned not null,
    dst_id int unsigned not null,
    max_speed int not null default 1000,
    lock_flag tinyint(1) not null default 0,
    head_forward_flag tinyint(1) not null default 0,
    head_backward_flag tinyint(1) not null default 0,
    back_forward_flag tinyint(1) not null default 0,
    back_backward_flag tinyint(1) not null default 0,
    index (scene_id)
);

-- a shelf is a map_location; point_id is its picking point
create table if not exists map_shelf (
    location_id int unsigned not null primary key,
    point_id int unsigned not null default 0,
    direction int not null default 0,
    ioserverid int unsigned not null default 0
);

create table if not exists map_shelf_stack (
    stack_id int unsigned not null auto_increment primary key,
    location_id int unsigned not null,
    stack_no int not null default 1,
    height double not null default 0,
    aliasno varchar(50) null,
    index (location_id)
);

create table if not exists map_rules (
    ruleid int unsigned not null auto_increment primary key,
    rulename varchar(100) null,
    ruleno varchar(20) not null,
    sceneid int unsigned not null default 0,
    remark varchar(500) null,
    content mediumtext null,
    enableflag tinyint(1) not null default 1
);

create table if not exists zonegroup (
    zoneid int unsigned not null auto_increment primary key,
    zonename varchar(50) not null,
    sceneid int unsigned not null default 0,
    createtime datetime not null default current_timestamp,
    updatetime datetime null default current_timestamp
);

create table if not exists orderpool (
    poolid int unsigned not null auto_increment primary key,
    poolname varchar(50) not null,
    sceneid int unsigned not null default 0,
    minworkers int not null default 0,
    maxworkers int not null default 0,
    maxorders int not null default 0,
    createtime datetime not null default current_timestamp,
    updatetime datetime null default current_timestamp
);

-- ---------------------------------------------------------------- robots
create table if not exists agv_model (
    model_id int unsigned not null auto_increment primary key,
    model_name varchar(50) not null,
    chas_length double not null default 1.7,
    chas_width double not null default 1.1,
    radar_length double not null default 0.5,
    remark varchar(200) null
);

create table if not exists agv_robot (
    robot_id int unsigned not null auto_increment primary key,
    robot_sn varchar(50) null,
    robot_name varchar(50) null,
    model_id int unsigned not null,
    production_date date null,
    qa_person varchar(50) null,
    remark varchar(500) null,
    creator_id int unsigned not null default 0,
    create_time datetime not null default current_timestamp,
    updator_id int unsigned not null default 0,
    update_time datetime null default current_timestamp,
    scene_id int unsigned not null default 0,
    min_battery int not null default 0,
    max_speed int not null default 0,
    charging_threshold int not null default 30,
    charging_end_threshold int not null default 80
);

create table if not exists agv_error_code (
    error_code int not null primary key,
    type_code int not null default 0,
    level_code int not null default 3,
    error_name varchar(200) not null default '',
    item_code varchar(10) not null default ''
);

create table if not exists agv_manual_code (
    cmd_code varchar(50) not null primary key,
    cmd_name varchar(100) null,
    sample_code varchar(500) null,
    remark varchar(1000) null,
    order_no int not null default 0
);

-- AGV告警记录: as V221108a creates it; created here so that the runners adding errmsg, boxcode
-- and wmstaskid find it in their snapshot (the insert writes all three)
create table if not exists agv_alert_log(
id bigint unsigned not null auto_increment comment 'id',
sceneid int unsigned not null default 0 comment '场景ID',
taskid int unsigned not null default 0 comment '运单号',
robotid int unsigned not null default 0 comment '机器人ID',
errcode int not null default 0 comment '错误代码',
chascmdno bigint not null default 0 comment '车体指令号',
liftcmdno bigint not null default 0 comment '抱叉指令号',
createtime datetime not null default now() comment '创建时间',
closetime datetime null comment '结束时间',
primary key(id desc),
index(sceneid),
index(createtime desc),
index(robotid,errcode)
) comment 'AGV告警记录';

-- ---------------------------------------------------------------- tasks
create table if not exists task_queue (
    task_id int unsigned not null auto_increment primary key,
    model_code varchar(30) not null,
    scene_id int unsigned not null default 0,
    status_id int not null default 0,
    robot_id int unsigned not null default 0,
    remark varchar(3000) not null default '-',
    creator_id int unsigned not null default 0,
    create_time datetime not null default current_timestamp,
    updator_id int unsigned not null default 0,
    update_time datetime null default current_timestamp,
    priority int not null default 0,
    err_code int not null default 0,
    allowlist varchar(500) null,
    denylist varchar(500) null,
    scan_on_taking tinyint(1) not null default 0,
    scan_on_putting tinyint(1) not null default 0,
    dstlocid int unsigned not null default 0,
    orderno varchar(100) null,
    zoneid int unsigned not null default 0,
    poolid int unsigned not null default 0
);

create table if not exists ioswap_box (
    itemid bigint unsigned not null auto_increment primary key,
    taskid int unsigned not null,
    srccellid int unsigned not null default 0,
    srcshelfid int unsigned not null default 0,
    srczoneid int unsigned not null default 0,
    srcheight double not null default 0,
    dstcellid int unsigned not null default 0,
    dstshelfid int unsigned not null default 0,
    dstzoneid int unsigned not null default 0,
    dstheight double not null default 0,
    boxcode varchar(50) not null,
    itemno int not null default 0,
    scansrc tinyint(1) not null default 0,
    scandst tinyint(1) not null default 0,
    boxcheck tinyint(1) not null default 0,
    rgstaskid bigint not null default 0,
    emptyflag tinyint(1) not null default 0,
    index (taskid)
);

-- task_id is the task_queue row of the transfer task
create table if not exists task_transfer (
    task_id int unsigned not null primary key,
    src_loc_id int unsigned not null default 0,
    dst_loc_id int unsigned not null default 0,
    order_no varchar(100) null,
    create_time datetime not null default current_timestamp,
    update_time datetime null default current_timestamp
);

create table if not exists task_batch_picking (
    step_id int unsigned not null auto_increment primary key,
    task_id int unsigned not null,
    src_loc_id int unsigned not null default 0,
    src_height double not null default 0,
    dst_loc_id int unsigned not null default 0,
    dst_height double not null default 0,
    box_code varchar(50) not null,
    layer_no int not null default 0,
    index (task_id)
);

create table if not exists task_seqin_box (
    id int unsigned not null auto_increment primary key,
    task_id int unsigned not null,
    src_loc_id int unsigned not null default 0,
    src_height double not null default 0,
    dst_loc_id int unsigned not null default 0,
    dst_height double not null default 0,
    box_code varchar(50) not null,
    index (task_id)
);

-- cellid is a map_shelf_stack.stack_id
create table if not exists task_counting_cells (
    id int unsigned not null auto_increment primary key,
    taskid int unsigned not null,
    cellid int unsigned not null,
    boxno varchar(50) null,
    update_time datetime null,
    index (taskid)
);

-- ---------------------------------------------------------------- outside servers and settings
create table if not exists les_server_info (
    server_id int unsigned not null auto_increment primary key,
    http_host varchar(100) not null,
    http_port int not null default 0,
    proto varchar(20) not null,
    uid varchar(50) null,
    pwd varchar(100) null,
    remark varchar(16000) not null default '{}',
    enabled_flag tinyint(1) not null default 1,
    update_time datetime null default current_timestamp
);

create table if not exists sys_config (
    config_id int unsigned not null auto_increment primary key,
    k varchar(100) not null,
    v varchar(4000) not null default '{}',
    remark varchar(200) null,
    unique key (k)
);

create table if not exists pub_status (
    tag varchar(50) not null,
    status_id int not null,
    status_name varchar(50) not null,
    group_id int not null default 0,
    group_name varchar(50) not null default '',
    order_no double not null default 0,
    primary key (tag, status_id)
);

-- 项目扫码配置: as V231024c creates it; created here so that V250701a finds it in its snapshot
create table if not exists project_boxcheck(
itemid int unsigned not null auto_increment primary key comment 'ID',
sceneid int unsigned not null,
srckey varchar(50) not null default '?',
unique key(sceneid, srckey)
) comment='项目扫码配置';

-- 取放货扫码模式配置: as V240226a creates it; created here so that V250903a finds it in its snapshot
create table if not exists project_scanmode(
id int unsigned not null auto_increment primary key comment 'ID',
sceneid int unsigned  not null default 0 comment '场景ID',
cellkey varchar(50) not null comment '库位关键字（支持正则，`default`表示默认库位）',
takingmode tinyint unsigned not null default 0 comment '取货模式 0-不扫码 1-扫料箱码　2-扫货架码 3-扫货架码+料箱码',
puttingmode tinyint unsigned not null default 0 comment '放货模式 0-不扫码 1-扫货架码'
) comment '取放货扫码模式配置';

-- ---------------------------------------------------------------- logs
create table if not exists rgs_notify_log (
    logid bigint unsigned not null auto_increment primary key,
    sceneid int unsigned not null default 0,
    boxcode varchar(50) not null,
    cellcode varchar(50) null,
    rgstaskid bigint not null default 0,
    emptyflag tinyint(1) not null default 0,
    statuscode int not null default 0,
    statusmsg varchar(500) null,
    opflag int not null default 0,
    succflag tinyint(1) not null default 0,
    createtime datetime not null default current_timestamp,
    index (succflag, createtime)
);

create table if not exists sys_logs (
    id bigint unsigned not null auto_increment primary key,
    create_time datetime not null default current_timestamp,
    user_id int not null default 0,
    user_name varchar(50) null,
    module varchar(100) null,
    action varchar(500) null,
    index (create_time)
);

-- ---------------------------------------------------------------- views
-- every point a robot can stand on: map points and work area locations
create or replace view v_map_point as
select 'point' as point_flag, p.point_id, p.point_name, p.scene_id, p.pos_x, p.pos_y
from map_point p
union all
select 'location' as point_flag, l.location_id, l.location_name, l.scene_id, l.pos_x, l.pos_y
from map_location l;

-- shelf cells; V230525a replaces this view with one that adds depth, so it is created here only
-- when missing
set @sql_v_shelf_cell = if(
    (select count(*) from information_schema.views
     where table_schema = database() and table_name = 'v_shelf_cell') = 0,
    'create view v_shelf_cell as
select
    s.stack_id as cell_id,
    s.location_id as location_id,
    l.scene_id as scene_id,
    s.stack_no as cell_no,
    s.height as height,
    concat_ws(''-'', l.location_name, s.stack_no) as cell_name,
    s.aliasno as aliasname
from
    map_shelf_stack s
    join map_shelf f on s.location_id = f.location_id
    join map_location l on s.location_id = l.location_id',
    'do 0');
prepare stmt_v_shelf_cell from @sql_v_shelf_cell;
execute stmt_v_shelf_cell;
deallocate prepare stmt_v_shelf_cell;
