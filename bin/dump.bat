@echo off
java -cp "%~dp0adc-dump-tool.jar" cbai.dump.tool.CommandManager %1 dump
