#!/bin/sh
# Stand-in for the program that update_tool manages (started through --cmd); not the real program.
# It prints one line when it starts, then reads its standard input line by line and exits 0
# on req_shutdown or req_force_shutdown (printing the request), or when its input ends.
echo "managed_app: started in $(pwd)"
while read -r line; do
    case "$line" in
        req_shutdown|req_force_shutdown)
            echo "managed_app: got $line"
            exit 0
            ;;
    esac
done
exit 0
