#!/bin/sh
# Stand-in for the receiver's power-off command, which /shutdown runs (shutdowncommand in config.properties).
# The device is not rebuilt here: this only records that a power-off was asked for, in poweroff.log.
echo "$(date) power-off requested" >> poweroff.log
