package com.selsavel.solienlac.ui.main

import com.selsavel.solienlac.data.Contact

suspend fun updateContactWithAvatar(vm:MainScreenViewModel,contact: Contact) {
        // 1. Nếu đã có link ảnh (contact.avatarUri khác rỗng), không lấy lại (giữ nguyên ảnh cũ)
        if (!contact.avatarUri.isNullOrEmpty()) {
            vm.repository.updateContact(contact)
            return
        }

        // 2. Nếu chưa có ảnh, thử lấy từ Zalo
        var finalContact = contact
        // A null result leaves the contact saved without an avatar.
        val avatarUrl = vm.fetchZaloAvatar(contact.phone)
        if (avatarUrl != null) {
            finalContact = contact.copy(avatarUri = avatarUrl)
        }

        // 3. Lưu xuống Database một lần duy nhất
        vm.repository.updateContact(finalContact)
    }
