#!/system/bin/sh
# Stand-in debloat script: makes no change, only says it ran.
echo "Debloat script ran"
