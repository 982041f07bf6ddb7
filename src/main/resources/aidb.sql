-- The project's own tables (entity x is table t_x, field f is column ff, a reference f is ffid).
CREATE TABLE IF NOT EXISTS t_aicc_llm (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fllmfactory VARCHAR(100),
    fparamdemo VARCHAR(200),
    fmark VARCHAR(200),
    fmaxinputtoken INT DEFAULT 0,
    fstreamjson VARCHAR,
    fnostreamjson VARCHAR,
    fcreativity VARCHAR(500),
    fprecision VARCHAR(500),
    fbalance VARCHAR(500),
    fknowledgebase VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_aicc_servicegroup (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200)
);

CREATE TABLE IF NOT EXISTS t_aicc_service (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fenable CHAR(1) DEFAULT '1',
    fisvisible CHAR(1) DEFAULT '1',
    fstatus CHAR(1) DEFAULT 'C',
    fsupportstream BOOLEAN DEFAULT FALSE,
    fmodeltype VARCHAR(50),
    fqueuelength INT DEFAULT 0,
    fwaittime INT DEFAULT 0,
    fconfigmodel VARCHAR(200),
    fservicetag VARCHAR(200),
    fllmtypeid BIGINT REFERENCES t_aicc_llm (fid),
    fgroupid BIGINT REFERENCES t_aicc_servicegroup (fid),
    fversion VARCHAR(50),
    fdesc VARCHAR(500),
    frequestsample VARCHAR(500),
    frequestsample_tag VARCHAR,
    fresponsesample VARCHAR(500),
    fresponsesample_tag VARCHAR,
    fpromptids_tag VARCHAR,
    fprocessids_tag VARCHAR,
    fagentids_tag VARCHAR,
    fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- The instances of a service, as entered on the service.
CREATE TABLE IF NOT EXISTS t_aicc_service_entryentity (
    fid BIGINT PRIMARY KEY,
    fparentid BIGINT,
    fserviceid BIGINT REFERENCES t_aicc_service (fid),
    finstanceenable BOOLEAN DEFAULT TRUE,
    fmodelurl VARCHAR(500),
    fauthurl VARCHAR(500),
    fprotocol VARCHAR(20),
    fhost VARCHAR(200),
    fport INT DEFAULT 0,
    fcontexturl VARCHAR(500),
    fmaxparallel INT DEFAULT 1,
    fparalleltype VARCHAR(10) DEFAULT 'QPS',
    fauthtype VARCHAR(50),
    fclientid VARCHAR(500),
    fsecretkey VARCHAR(500),
    fusersecretkey VARCHAR(500),
    fcustomparam VARCHAR,
    fcustomheader VARCHAR
);

CREATE TABLE IF NOT EXISTS t_aicc_instance (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fserviceid BIGINT REFERENCES t_aicc_service (fid),
    fstatus CHAR(1) DEFAULT 'C',
    fenable CHAR(1) DEFAULT '1',
    fmodelurl VARCHAR(500),
    fauthurl VARCHAR(500),
    fprotocol VARCHAR(20),
    fhost VARCHAR(200),
    fport INT DEFAULT 0,
    fcontexturl VARCHAR(500),
    fmaxparallel INT DEFAULT 1,
    fparalleltype VARCHAR(10) DEFAULT 'QPS',
    fauthtype VARCHAR(50),
    fclientid VARCHAR(500),
    fsecretkey VARCHAR(500),
    fusersecretkey VARCHAR(500),
    fcustomparam VARCHAR,
    fcustomheader VARCHAR,
    fcreatetime TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_aicc_tenant (
    fid BIGINT PRIMARY KEY,
    fname VARCHAR(200),
    fcqtenantid VARCHAR(100),
    fprodinstid VARCHAR(100),
    fbuyqps INT DEFAULT 0,
    fenable CHAR(1) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS t_aicc_config (
    fid BIGINT PRIMARY KEY,
    fpubliccloudserverurl VARCHAR(500),
    fsecretkey VARCHAR(500),
    fusersecretkey VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS t_aicc_task (
    fid BIGINT PRIMARY KEY,
    fserviceid BIGINT REFERENCES t_aicc_service (fid),
    ftenantid BIGINT REFERENCES t_aicc_tenant (fid),
    finstanceid BIGINT REFERENCES t_aicc_instance (fid),
    fstatus VARCHAR(20),
    fisasync BOOLEAN DEFAULT FALSE,
    fisstream BOOLEAN DEFAULT FALSE,
    fpriority INT DEFAULT 1,
    frequestbody_tag VARCHAR,
    fresult_tag VARCHAR,
    ferrcode VARCHAR(50),
    ferrmsg VARCHAR(1024),
    fcreatetime TIMESTAMP,
    flastupdatetime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_aicc_task_history (
    fid BIGINT PRIMARY KEY,
    ftaskid BIGINT REFERENCES t_aicc_task (fid),
    fstatus VARCHAR(20),
    flastupdatetime TIMESTAMP
);
