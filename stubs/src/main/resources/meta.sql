-- Stand-in of the host platform: the host's own metadata tables that ShowFormUtil reads.
CREATE TABLE IF NOT EXISTS t_bos_entitymeta (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bos_formmeta (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100), fbasedatafield VARCHAR(50), flistformid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_bizcloud_l (fid VARCHAR(50), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100), fbizcloudid VARCHAR(50),
    fmainformtype VARCHAR(10) DEFAULT '0', fhomenum VARCHAR(100), fhomeurl VARCHAR(500));
CREATE TABLE IF NOT EXISTS t_meta_appruntime_l (fappid VARCHAR(100), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_meta_menuruntime (fid VARCHAR(50) PRIMARY KEY, fappid VARCHAR(100), fformid VARCHAR(100), fparamtype VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_menuruntime_l (fid VARCHAR(50), flocaleid VARCHAR(10), fname VARCHAR(200));
