package com.brivitro.usahits;
