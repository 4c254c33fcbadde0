<?xml version="1.0" encoding="UTF-8"?>
<!-- Tomcat context of the web UI; the installer sets docBase and ConfigPath. -->
<Context docBase="web">
    <Parameter name="ConfigPath" value="config" override="false"/>
</Context>
