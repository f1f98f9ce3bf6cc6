package com.briravan.sub.v2
