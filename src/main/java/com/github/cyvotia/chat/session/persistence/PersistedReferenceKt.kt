package com.github.cyvotia.chat.session.persistence
