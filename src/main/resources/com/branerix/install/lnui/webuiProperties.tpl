<?xml version="1.0" encoding="UTF-8"?>
<!-- Settings of the web UI; the installer sets the administrator's password. -->
<webui>
    <general>
        <adminpassword></adminpassword>
        <webtopconfig></webtopconfig>
        <trace>false</trace>
    </general>
    <login>
        <authtype>BACKEND</authtype>
    </login>
</webui>
