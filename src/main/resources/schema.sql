create table file_resource (
	id number primary key,
	file_type varchar2(50),
	file_name varchar2(255),
	file_path varchar2(1000),
	parent_file_path varchar2(1000),
	content blob,
	file_size number,
	upload_time varchar2(14),
	jgbm varchar2(50),
	scxfbz char(1)
);
create sequence file_resource_seq;
