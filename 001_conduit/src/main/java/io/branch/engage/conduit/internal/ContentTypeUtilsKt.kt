package io.branch.engage.conduit.internal
