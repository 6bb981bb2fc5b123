package io.branch.engage.conduit.v1
